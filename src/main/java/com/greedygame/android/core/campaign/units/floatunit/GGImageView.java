/*
 * Shows a still image for a unit: prepareView() decodes the file into a bitmap, sets it on the
 * view and reports whether decoding succeeded. GGImageFactory uses it for non-gif image types and
 * as the fallback for any file path.
 */
package com.greedygame.android.core.campaign.units.floatunit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class GGImageView extends AbstractImageView {

    //--------------------------------------CONSTANTS-----------------------------------------//
    private static final String TAG = "GGImgV";

    private String mUnitId;
    private Bitmap tmpBitmap;


    //------------------------------------CONSTRUCTOR-----------------------------------------//

    public GGImageView(Context context, String filePath, String unitId) {
        super(context, filePath, unitId);
    }

    public GGImageView(Context context, AttributeSet attrs, String filePath, String unitId) {
        super(context, attrs,filePath, unitId);
    }

    //----------------------------------SET IMAGE---------------------------------------------//
    @Override
    boolean prepareView(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 takes four bytes per pixel, so a 200 by 200 image holds 160,000 bytes.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null for a missing or undecodable file, which makes prepareView
        // return false.
        tmpBitmap =  BitmapFactory.decodeFile(filePath, options);

        if(tmpBitmap != null){
          setImageBitmap(tmpBitmap);
            return true;
        }

        return false;
    }

  @Override
  void clear() {

  }
}
