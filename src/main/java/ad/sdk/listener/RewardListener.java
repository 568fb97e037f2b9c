package ad.sdk.listener;

/**
 * The events of a rewarded video ad, on the UI thread. The reward is earned on
 * {@code onAdComplete(false)}: the video was watched to its end.
 */
public interface RewardListener extends FullScreenListener {
}
