/*
 * Stand-in for the ad SDK's video ad response: the answer to a video ad request. The adapter only
 * passes it along, so it carries nothing.
 */
package com.zalteza.zapr.videosdk.net;

public class VideoAdResponse {
}
