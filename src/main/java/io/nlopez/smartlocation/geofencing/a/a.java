/*
 * Holds the parameters of one geofence: request id, latitude, longitude, radius, expiration
 * duration, transition types and loitering delay. The private constructor forces creation through
 * the nested builder a_2. The builder takes the request id up front, collects the other values
 * through chained overloaded setters and copies them all in its build method a(). Any value never
 * set stays at zero.
 */
package io.nlopez.smartlocation.geofencing.a;

public class a {
    private String a;
    private double b;
    private double c;
    private float d;
    private long e;
    private int f;
    private int g;

    private a(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes, int loiteringDelay) {
        this.a = requestId;
        this.b = latitude;
        this.c = longitude;
        this.d = radius;
        this.e = expirationDuration;
        this.f = transitionTypes;
        this.g = loiteringDelay;
    }

    /**
     * Setters are told apart only by parameter type, so the static type of the argument decides
     * which field changes.
     */
    public static class a_2 {
        private String a;
        private double b;
        private double c;
        private float d;
        private long e;
        private int f;
        private int g;

        public a_2(String requestId) {
            this.a = requestId;
        }

        public a_2 a(double latitude) {
            this.b = latitude;
            return this;
        }

        public a_2 a(float radius) {
            this.d = radius;
            return this;
        }

        /**
         * Example of overload choice: a(100) sets transition types, a(100L) sets expiration
         * duration, a(100f) sets radius and a(1.5) sets latitude.
         */
        public a_2 a(int transitionTypes) {
            this.f = transitionTypes;
            return this;
        }

        public a_2 a(long expirationDuration) {
            this.e = expirationDuration;
            return this;
        }

        /**
         * Copies the current builder values, so later setter calls do not change an instance
         * already built.
         */
        public a a() {
            return new a(a, b, c, d, e, f, g);
        }

        public a_2 b(double longitude) {
            this.c = longitude;
            return this;
        }

        public a_2 b(int loiteringDelay) {
            this.g = loiteringDelay;
            return this;
        }
    }
}
