// Stand-in for the support-v7 MediaRouteSelector: an opaque token that VideoCastManager hands to
// MediaRouter.addCallback; the stand-in router does not filter by it. Not the real library.
package android.support.v7.media;

public final class MediaRouteSelector {
}
