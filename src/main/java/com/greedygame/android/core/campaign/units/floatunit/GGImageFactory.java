package com.greedygame.android.core.campaign.units.floatunit;

import android.content.Context;
import android.text.TextUtils;

import com.greedygame.android.core.utilities.FileUtils;

/**
 * Picks the image view matching the mime type of the given file
 */
public class GGImageFactory {

  public AbstractImageView getView(Context context, String filePath, String unitId) {

    AbstractImageView imageView;
    // Find the particular mimeType and return the corresponding child
    String mimeType = FileUtils.getMimeType(filePath);

    // A GIF view is tried first. If it doesn't display, the plain image view is tried, then a
    // plain decode regardless of mime type; null means nothing could be shown.
    if(!TextUtils.isEmpty(mimeType) && mimeType.contains("gif")) {
      imageView =  new GGGifImageView(context, filePath, unitId);

      if(imageView.isInDisplay()) {
        return imageView;
      }
    }

    if(mimeType != null && mimeType.contains("image")) {
      imageView =  new GGImageView(context, filePath, unitId);

      if(imageView.isInDisplay()) {
        return imageView;
      }
    }

    if(filePath != null) {
      imageView =  new GGImageView(context, filePath, unitId);
      if(imageView.isInDisplay()) {
        return imageView;
      }
    }

    return null;
  }
}
