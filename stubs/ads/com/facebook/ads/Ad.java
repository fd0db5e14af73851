// Stand-in for an ad SDK that is not served here: only the members the app calls. A load reports
// loaded on the main thread; a show logs that the ad showed and uses it up.
package com.facebook.ads;

public interface Ad {
}
