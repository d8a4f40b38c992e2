/*
 * Integer fixed-point helpers for geometry and byte packing. Cosine comes from a table scaled by
 * SCALE with linear interpolation between entries 4 degrees apart; sine, rotation, bearing and
 * latitude scaling are built on it. Distances use a sum of squares and a Newton square root,
 * angles from a vector use a degree-indexed tangent table, and ints and shorts are packed
 * little-endian.
 */
package com.fenvovel.tnt.datatypes;

public class DataUtil {

    public static final byte LAT = 0, LON = 1, DELTAR = 2;

    public static final short FIX = 1 << 8;
    public static final byte FIX_BITS = 8;

    public static final int DFIX = 1 << 16;
    public static final byte DFIX_BITS = 16;

    // the trigonometric scale is an 14-bit signed integer or 13-bit positive.
    public static final byte SHIFT = 13;

    /**
     * 8192, equal to cosineTable[0], so xCosY(SCALE, 0) returns SCALE.
     */
    public static final long SCALE = 1 << SHIFT;

    public static long pow(int x, int y, int scale) {
        // Multiplies by x y times and divides by scale after every multiply but the first, giving
        // x^y/scale^(y-1): pow(512, 2, 256) is 1024. A y of 0 returns 1, not scale.
        long ret = 1;
        for (int i = 0; i < y; i++) {
            ret *= x;
            if (i != 0)
                ret /= scale;
        }
        return ret;
    }

    /**
     * @param (x,y) the point to rotate
     * @param (cx,cy) the center of the rotation
     * @param angle in DEGREES not RADIANS!!!!
     */
    public static int rotateX(int x, int y, int cx, int cy, int angle) {
        int dx = x - cx;
        int dy = y - cy;
        // Rotates the offset from the centre as dx·cos − dy·sin, then moves it back by cx; rotateY
        // uses dx·sin + dy·cos.
        return (int) (xCosY(dx, angle) - xSinY(dy, angle) + cx);
    }

    public static int rotateY(int x, int y, int cx, int cy, int angle) {
        int dx = x - cx;
        int dy = y - cy;
        return (int) (xSinY(dx, angle) + xCosY(dy, angle) + cy);
    }

    public static int bearing(int hereLat, int hereLon, int thereLat, int thereLon) {
        long dn = thereLat - hereLat;
        // mean latitude converted to whole degrees
        int avgLatDeg = (thereLat + hereLat) * 21 >> 22;
        // The east offset is scaled by the cosine of the mean latitude so it is comparable with
        // the north offset.
        long de = xCosY(thereLon - hereLon, avgLatDeg);
        return bearing(dn, de);
    }

    public static int bearing(long dn, long de) {
        // Bisects 0..180 for the angle whose cosine times the radial length matches dn; cosine
        // falls over that range, so dn above the test value means the angle is too large. It stops
        // once the range is within 4 degrees, then de at or below zero mirrors the angle into
        // 180..360. Pure east gives 91; pure north (de 0) gives 1, mirrored to 359.
        long radial = rss(dn, de);
        int n = 0;
        int s = 180;
        int angle = (n + s) >> 1;
        while ((n < (s - 4))) {
            long tn = xCosY(radial, angle);
            if (dn > tn)
                s = angle;
            else
                n = angle;
            angle = (n + s) >> 1;
        }
        if (de <= 0)
            angle = 360 - angle;
        return angle;
    }

    public static int atan(long x0, long y0, long x1, long y1) {
        final long dy = y1 - y0;
        final long dx = x1 - x0;
        int angle = 0;
        if (dy == 0 && x1 >= x0) {
            angle = 90;
        } else if (dy == 0 && x1 < x0) {
            angle = 270;
        } else if (dx == 0 && dy > 0) {
            angle = 0;
        } else if (dx == 0 && dy < 0) {
            angle = 180;
        } else {
            // Both deltas zero fall into the first case above and give 90. Otherwise |dx|/|dy|
            // times 100000 is matched against tanTable by degree, taking the first entry not below
            // it and capping at 89, then folded into its quadrant; equal positive dx and dy give
            // 45.
            final long atan = (Math.abs(dx) * 100000) / Math.abs(dy);
            for (angle = 0; angle < 90 - 1 && tanTable[angle] < atan; angle++) {
            }
            if (dy < 0 && dx > 0)
                angle = 180 - angle;
            else if (dy < 0 && dx < 0)
                angle += 180;
            else if (dy > 0 && dx < 0)
                angle = 360 - angle;
        }
        return angle;
    }

    // cosine every 4 degrees, scaled by 8192
    private static int cosineTable[] = {8192, 8172, 8112, 8012, 7874, 7697,
            7483, 7233, 6947, 6627, 6275, 5892, 5481, 5043, 4580, 4096, 3591,
            3068, 2531, 1981, 1422, 856, 285, -285};

    private static int tanTable[] = {0, 1746, 3492, 5241, 6993, 8749, 10510,
            12278, 14054, 15838, 17633, 19438, 21256, 23087, 24933, 26795,
            28675, 30573, 32492, 34433, 36397, 38386, 40403, 42447, 44523,
            46631, 48773, 50953, 53171, 55431, 57735, 60086, 62487, 64941,
            67451, 70021, 72654, 75355, 78129, 80978, 83910, 86929, 90040,
            93252, 96569, 100000, 103553, 107237, 111061, 115037, 119175,
            123490, 127994, 132704, 137638, 142815, 148256, 153986, 160033,
            166428, 173205, 180405, 188073, 196261, 205030, 214451, 224604,
            235585, 247509, 260509, 274748, 290421, 307768, 327085, 348741,
            373205, 401078, 433148, 470463, 514455, 567128, 631375, 711537,
            814435, 951436, 1143005, 1430067, 1908114, 2863625, 5728996,
            Integer.MAX_VALUE};

    // angle in degrees
    public static long xCosY(long x, int y) {
        int absy = Math.abs(y);
        absy %= 360;
        // Angles fold into 0..90 by symmetry, after abs, because cosine is even.
        if (absy > 270)
            return xCosY(x, 360 - absy);
        else if (absy > 180)
            return -xCosY(x, absy - 180);
        else if (absy > 90)
            return -xCosY(x, 180 - absy);
        int index = absy / 4;
        int offset = absy % 4;
        // Weights (4 − offset) and offset sum to 4, so the shift by SHIFT + 2 removes both that 4
        // and the 8192 scale. For x 8192 at 6 degrees: 2·8172 + 2·8112 = 32568, and 8192·32568 >>
        // 15 = 8142. At 90 degrees, index 22 also reads the last entry.
        int cosY = (4 - offset) * cosineTable[index] + cosineTable[index + 1] * offset;
        return (x * cosY) >> (SHIFT + 2);
    }

    // angle in degrees
    public static long xSinY(long x, int y) {
        // cos(y + 270) equals sin y.
        return xCosY(x, y + 270);
    }

    // x*x+y*y
    public static long ss(long a, long b) {
        long sumq = a * a + b * b;
        // A sum that wraps negative is clamped to Long.MAX_VALUE, which rss answers with
        // Integer.MAX_VALUE.
        if (sumq < 0)
            sumq = Long.MAX_VALUE;
        return sumq;
    }

    public static long sqrt(long sumq, long a, long b) {
        long absa = Math.abs(a);
        long absb = Math.abs(b);
        // Starts from the larger magnitude plus half the smaller, then runs four Newton steps; for
        // 3 and 4 the guess 5 is already exact. Both inputs zero return 0 without dividing.
        long root = (absa > absb) ? absb / 2 + absa : absa / 2 + absb;
        if (root == 0)
            root = 0;
        else
            for (int i = 0; i < 4; i++) {
                root += sumq / root;
                root >>= 1;
            }
        return root;
    }

    // sqrt(x*x+y*y)
    public static long rss(long a, long b) {
        long sumq = ss(a, b);
        return (sumq == Long.MAX_VALUE) ? Integer.MAX_VALUE : sqrt(sumq, a, b);
    }

    // distance between two latLon
    public static int gpsDistance(int lat1, int lon1, int lat2, int lon2,
            int cosLat) {
        return gpsDistance(lat1 - lat2, lon1 - lon2, cosLat);
    }

    public static int gpsDistance(int deltaLat, int deltaLon, int cosLat) {
        int bigVal = 20000; // bigger than this and things overflow

        if (Math.abs(deltaLat) > bigVal || Math.abs(deltaLon) > bigVal)
            return 0xffff;

        // Latitude is scaled by SCALE and longitude by cosLat, so the shift removes the scale; a
        // zero result becomes 1.
        int distance = (int) (rss(deltaLat * SCALE, (long) deltaLon * cosLat) >> SHIFT);
        if (distance == 0)
            distance = 1;
        return distance;
    }

    // eight 45 degree sectors, each centred on a compass direction
    public static int headingToSector(int heading) {
        // Doubling and adding 45 puts sector boundaries at odd multiples of 22.5 degrees: 22 gives
        // 0, 23 gives 1, 350 wraps to 0.
        return (2 * heading + 45) % (4 * 180) / 90;
    }

    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    public static int readInt(byte[] buff, int offset) throws Exception {
        int mask = 0x000000ff; // & sign propagation
        // Little-endian; the top byte is left unmasked so its sign carries through, making four
        // 0xff bytes read as −1.
        return (buff[offset] & mask) + ((buff[offset + 1] & mask) << 8)
                + ((buff[offset + 2] & mask) << 16) + (buff[offset + 3] << 24);
    }

    public static void writeInt(byte[] buff, int num, int offset)
            throws Exception {
        buff[offset] = (byte) (num & 0xff);
        num >>= 8;
        buff[offset + 1] = (byte) (num & 0xff);
        num >>= 8;
        buff[offset + 2] = (byte) (num & 0xff);
        buff[offset + 3] = (byte) ((num >> 8) & 0xff);
    }

    public static int readShort(byte[] buff, int offset) throws Exception {
        int mask = 0x000000ff; // & sign propagation
        // As in readInt, the unmasked high byte makes this a signed 16-bit value.
        return (buff[offset] & mask)+ (buff[offset + 1] << 8);
    }

    public static void writeShort(byte[] buff, int num, int offset)
            throws Exception {
        buff[offset] = (byte) (num & 0xff);
        buff[offset + 1] = (byte) ((num >> 8) & 0xff);
    }


///////////////////////////////////////////////////////////////////////////////

    // vector[lat,lon,deltaR]
    public static int project(int vectorA[], int vectorB[], int coslat)
            throws Exception {
        if (vectorA[DELTAR] == 0)
            return 1;
        // Latitudes carry SCALE and longitudes coslat, so dividing by deltaR·SCALE² leaves the dot
        // product over A's deltaR.
        long dotprod = ((long) vectorA[LAT] * SCALE * (long) vectorB[LAT] * SCALE)
                + ((long) coslat * vectorA[LON] * (long) coslat * vectorB[LON]);
        long reflength = ((long) vectorA[DELTAR]) * SCALE * SCALE;
        return (int) (dotprod / reflength);
    }

    // vector[lat,lon,deltaR]
    public static int cross(int vectorA[], int vectorB[], int coslat) {
        if (vectorA[DELTAR] == 0)
            return 1;
        long reflength = ((long) vectorA[DELTAR]) * SCALE * SCALE;
        // Each term pairs one latitude with one longitude, so SCALE·coslat stands against the
        // SCALE² in reflength.
        return (int) (((long) vectorA[LAT] * vectorB[LON] - (long) vectorA[LON]
                * vectorB[LAT])
                * SCALE
                * coslat
                / reflength);
    }

    public static int getCosLat(int lat) {
        // Same degree conversion as bearing's mean latitude, one shift less because it takes a
        // single latitude rather than a sum of two; returns SCALE·cos(latitude).
        return (int) xCosY(SCALE, (Math.abs(lat) * 21) >> 21);
    }
}
