/* Stand-in for the ad service's request: no ad is ever requested (the README names it). */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
