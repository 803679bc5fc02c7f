package com.greedygame.android.core.network.requests;

import com.android.volley.VolleyError;

/**
 * Receives the answer of an {@link InitRequest}.
 */
public interface InitListener {

    /**
     * @param response the campaign JSON as the server sent it
     */
    void onSuccess(String response);

    void onError(VolleyError error);
}
