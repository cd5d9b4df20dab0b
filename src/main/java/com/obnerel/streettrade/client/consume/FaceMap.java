/*
 * Reads the 32x16 head area of a skin through a Pixels callback, works out which texels show the
 * eye whites, the pupils and the skin, and draws effect overlays from that. The constructor builds
 * the visible colour of each texel, with opaque hat texels winning. It then runs findEyes before
 * findSkin, because the skin vote and the skin mask both skip the eye pixels. Each effect method
 * returns a new 65536-entry ABGR array, indexed sy * 256 + sx with SUB sub-pixels per texel, and
 * leaves untouched sub-pixels at 0. onHat can then move the parts that lie under the hat onto the
 * hat layer.
 */
package com.obnerel.streettrade.client.consume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classifies the head texels of a skin (eye row, eye whites, pupils, skin) and
 * builds 256x256 overlays that paint effects onto the face, SUB sub-pixels per
 * texel.
 */
public final class FaceMap {

    /** Width and height of an overlay, in sub-pixels. */
    public static final int SIZE = 256;

    /** Sub-pixels per texel along each axis. */
    public static final int SUB = 4;

    /** Map with no skin behind it, using the default eye layout. */
    public static final FaceMap STEVE = new FaceMap(null, false);

    /**
     * Colour seen at each head texel, indexed [x][v]. It holds the hat texel when that one is
     * opaque and the face texel otherwise, so that eyes and skin are judged by what shows.
     */
    private final int[][] visible = new int[32][16];
    /**
     * True where a hat texel with alpha of at least 128 hides the face. This is only ever set when
     * the map was built with hat on.
     */
    private final boolean[][] hatCovers = new boolean[32][16];
    /**
     * Skin mask filled by findSkin. It is only read through isSkin, which also demands a real skin
     * and a valid face.
     */
    private final boolean[][] skin = new boolean[32][16];
    private final boolean fromSkin;
    // Defaults to 12 when no eye row is found.
    private int eyeRow = 12;
    // Eye-white columns on the eye row, left eye first.
    private final List<List<Integer>> whites = List.of(new ArrayList<>(), new ArrayList<>());
    /**
     * Pupil column per eye on the eye row, or -1 when no pupil was found.
     */
    private final int[] pupil = {-1, -1};
    /**
     * Opaque ABGR reference colour that findSkin chose. dark() compares brightness against it.
     */
    private int skinRef;

    private FaceMap(Pixels p, boolean hat) {
        // STEVE passes null here, so every isSkin call on it is false and the skin-based overlays
        // come out empty.
        fromSkin = p != null;
        if (p == null) {
            // Default layout: one white and one pupil per eye.
            whites.get(0).add(9);
            whites.get(1).add(14);
            pupil[0] = 10;
            pupil[1] = 13;
            return;
        }
        for (int x = 0; x < 32; x++) {
            for (int v = 0; v < 16; v++) {
                // The hat layer of the skin sits 32 texels to the right of the face layer. With
                // hat off, h stays 0, its alpha is 0, and the face texel is always used.
                int h = hat ? p.abgr(x + 32, v) : 0;
                hatCovers[x][v] = alpha(h) >= 128;
                visible[x][v] = hatCovers[x][v] ? h : p.abgr(x, v);
            }
        }
        findEyes();
        findSkin();
    }

    public static FaceMap of(Pixels p) { return of(p, true); }

    /** Builds the map; when {@code hat} is set, opaque hat texels hide the face below them. */
    public static FaceMap of(Pixels p, boolean hat) { return new FaceMap(p, hat); }

    /** Moves every sub-pixel under a hat-covered texel 128 columns right, onto the hat layer. */
    public int[] onHat(int[] px) {
        // For every hat-covered texel, each of its SUB x SUB sub-pixels is copied 128 sub-columns
        // right, which is 32 texels, and the source is cleared. For example, at texel (10, 12) and
        // ty 0 the row base is 48 * 256 + 40 = 12328, so that sub-pixel moves to 12456, which is
        // sub-column 168, texel 42. The array is changed in place and also returned.
        for (int x = 0; x < 32; x++) {
            for (int v = 0; v < 16; v++) {
                if (!hatCovers[x][v]) continue;
                for (int ty = 0; ty < SUB; ty++) {
                    int row = ((v * SUB + ty) * SIZE) + x * SUB;
                    for (int tx = 0; tx < SUB; tx++) {
                        px[row + tx + 128] = px[row + tx];
                        px[row + tx] = 0;
                    }
                }
            }
        }
        return px;
    }

    public boolean hatCovers() {
        // True as soon as any texel is hat-covered; false for STEVE and for maps built with hat
        // off.
        for (boolean[] c : hatCovers) for (boolean b : c) if (b) return true;
        return false;
    }

    /** True when a real skin was behind this map. */
    public boolean fromSkin() { return fromSkin; }

    /** The row the eyes were found on, or 12 when none was found. */
    public int eyeRow() { return eyeRow; }

    private void findEyes() {
        // Only rows 9 to 14 of the front face, columns 8 to 15, are scored. bestDist starts above
        // any real distance so that the first row that qualifies always wins.
        int bestScore = 0;
        int bestRow = -1;
        int bestDist = 9;
        // Between one and six white pixels in a row of the front face counts as eyes.
        for (int row = 9; row <= 14; row++) {
            int score = 0;
            for (int x = 8; x < 16; x++) {
                if (white(visible[x][row])) score++;
            }
            int dist = Math.abs(row - 12);
            // A row with no white texels, or with more than six, is skipped. When every row is
            // skipped, bestRow stays -1 and the default layout is used.
            if (score < 1 || score > 6) continue;
            // Ties go to the row nearest 12.
            if (score > bestScore || score == bestScore && dist < bestDist) {
                bestScore = score;
                bestRow = row;
                bestDist = dist;
            }
        }
        // Same default as for STEVE, but eyeRow keeps its value of 12.
        if (bestRow < 0) {
            whites.get(0).add(9);
            whites.get(1).add(14);
            pupil[0] = 10;
            pupil[1] = 13;
            return;
        }
        eyeRow = bestRow;
        for (int x = 8; x < 16; x++) {
            // Columns 8 to 11 go to the left eye and 12 to 15 to the right eye. Each list
            // therefore stays in ascending order.
            if (white(visible[x][eyeRow])) whites.get(x < 12 ? 0 : 1).add(x);
        }
        // The pupil is a clearly darker pixel next to the white, checked on the
        // inner side first.
        for (int side = 0; side < 2; side++) {
            List<Integer> w = whites.get(side);
            if (w.isEmpty()) continue;
            int lo = w.get(0), hi = w.get(w.size() - 1);
            // For the left eye, a is the texel right after the last white, toward the face centre.
            // For the right eye it is the texel right before the first white. b is the outer
            // neighbour.
            int a = side == 0 ? hi + 1 : lo - 1;
            int b = side == 0 ? lo - 1 : hi + 1;
            double wLum = lum(visible[w.get(0)][eyeRow]);
            for (int x : new int[]{a, b}) {
                if (x < 8 || x >= 16 || white(visible[x][eyeRow])) continue;
                // Only the first white's brightness is used. For example, with a white of
                // luminance 220 a neighbour must be below 121 to count as a pupil.
                if (lum(visible[x][eyeRow]) < wLum * 0.55) {
                    pupil[side] = x;
                    break;
                }
            }
        }
    }

    /**
     * Picks the most common colour below and beside the eyes as the skin
     * reference, then marks every face texel of a similar colour as skin.
     */
    private void findSkin() {
        Map<Integer, Integer> votes = new HashMap<>();
        // Capped at 15 so the row below the eyes stays inside the head.
        int band = Math.min(15, eyeRow + 1);
        for (int x = 9; x <= 14; x++) {
            // Alpha is forced to opaque, so colours that differ only in alpha vote together.
            votes.merge(visible[x][band] | 0xFF000000, 1, Integer::sum);
            // Between the eyes on the eye row, skipping eye pixels.
            if (!isEye(x, eyeRow) && x >= 10 && x <= 13) {
                votes.merge(visible[x][eyeRow] | 0xFF000000, 1, Integer::sum);
            }
        }
        // At least six votes always exist, so a reference is always chosen. On equal counts the
        // brighter colour wins.
        int bestVotes = 0, ref = 0;
        for (var e : votes.entrySet()) {
            if (e.getValue() > bestVotes
                    || e.getValue() == bestVotes && lum(e.getKey()) > lum(ref)) {
                bestVotes = e.getValue();
                ref = e.getKey();
            }
        }
        skinRef = ref;
        for (int x = 0; x < 32; x++) {
            for (int v = 0; v < 16; v++) {
                // Eye pixels, texels with alpha below 128 and texels outside any face are never
                // skin.
                skin[x][v] = face(x, v) >= 0 && !isEye(x, v)
                        && alpha(visible[x][v]) >= 128 && like(visible[x][v], skinRef);
            }
        }
    }

    /**
     * Which head face a texel is in, or -1: 0 and 1 for the top-row faces,
     * 2 to 5 for the faces of the lower row.
     */
    static int face(int x, int v) {
        // Anything outside the 32x16 head area is -1. Callers rely on this before they index the
        // arrays.
        if (x < 0 || v < 0 || x >= 32 || v >= 16) return -1;
        if (v < 8) return x >= 8 && x < 16 ? 0 : x >= 16 && x < 24 ? 1 : -1;
        // The lower rows split into four 8-column faces. For example, (12, 10) gives 2 + 1 = 3,
        // the front face, and (20, 10) gives face 4.
        return 2 + x / 8;
    }

    public boolean isEye(int x, int v) {
        // Eye pixels exist only on the eye row: the whites and the pupils.
        if (v != eyeRow) return false;
        return whites.get(0).contains(x) || whites.get(1).contains(x)
                || pupil[0] == x || pupil[1] == x;
    }

    public boolean isSkin(int x, int v) {
        // The face check comes first, which keeps out-of-range coordinates away from the skin
        // array.
        return fromSkin && face(x, v) >= 0 && skin[x][v];
    }

    public List<int[]> whitePixels() {
        List<int[]> out = new ArrayList<>();
        for (var side : whites) for (int x : side) out.add(new int[]{x, eyeRow});
        return out;
    }

    private List<Integer> eyePixels(int side) {
        // The result is a copy, so sorting it leaves the whites list untouched. A found pupil is
        // merged into the columns in ascending order.
        List<Integer> out = new ArrayList<>(whites.get(side));
        if (pupil[side] >= 0) out.add(pupil[side]);
        out.sort(null);
        return out;
    }

    /** Centre column of all eye pixels, in sub-pixels (SUB per texel). */
    private int centerSub() {
        double sum = 0;
        int n = 0;
        for (int side = 0; side < 2; side++) for (int x : eyePixels(side)) { sum += x + 0.5; n++; }
        // For the default layout the eye pixels 9, 10, 13 and 14 have centres averaging 12.0,
        // which gives 48. With no eye pixels the result is also 48.
        return (int) Math.round((n == 0 ? 12 : sum / n) * SUB);
    }

    /**
     * The unsigned shift keeps alpha in 0 to 255 even when the sign bit is set.
     */
    static int alpha(int abgr) { return abgr >>> 24; }

    private static int r(int abgr) { return abgr & 255; }

    private static int g(int abgr) { return (abgr >> 8) & 255; }

    private static int b(int abgr) { return (abgr >> 16) & 255; }

    private static double lum(int abgr) { return 0.299 * r(abgr) + 0.587 * g(abgr) + 0.114 * b(abgr); }

    /** Opaque near-white or pale grey. */
    static boolean white(int abgr) {
        int hi = Math.max(r(abgr), Math.max(g(abgr), b(abgr)));
        int lo = Math.min(r(abgr), Math.min(g(abgr), b(abgr)));
        // For example, (200, 210, 190) gives lo 190 and a spread of 20, so it counts as white.
        // (180, 200, 200) does not, because lo is below 185.
        return alpha(abgr) >= 128 && lo >= 185 && hi - lo <= 30;
    }

    /** Similar hue and saturation, with brightness allowed to vary within a range. */
    static boolean like(int abgr, int ref) {
        double[] a = hsv(abgr);
        double[] c = hsv(ref);
        // A black reference matches nothing, which also avoids a division by zero.
        if (c[2] <= 0) return false;
        double ratio = a[2] / c[2];
        // Brightness may range from 60% to 145% of the reference, and saturation may differ by at
        // most 0.22.
        if (ratio < 0.60 || ratio > 1.45 || Math.abs(a[1] - c[1]) > 0.22) return false;
        // When both colours are nearly grey, hue carries no meaning and is ignored.
        if (a[1] < 0.15 && c[1] < 0.15) return true;
        double dh = Math.abs(a[0] - c[0]);
        // Hue is compared around the circle, so 355 and 5 are 10 degrees apart and match.
        return Math.min(dh, 360 - dh) <= 18;
    }

    private static double[] hsv(int abgr) {
        double rr = r(abgr) / 255.0, gg = g(abgr) / 255.0, bb = b(abgr) / 255.0;
        double max = Math.max(rr, Math.max(gg, bb)), min = Math.min(rr, Math.min(gg, bb));
        double d = max - min, h = 0;
        if (d > 1e-9) {
            // Java's % keeps the sign, so a red-max colour with blue above green gives a negative
            // hue. The hue is wrapped into 0 to 360 below.
            if (max == rr) h = 60 * (((gg - bb) / d) % 6);
            else if (max == gg) h = 60 * ((bb - rr) / d + 2);
            else h = 60 * ((rr - gg) / d + 4);
        }
        if (h < 0) h += 360;
        // Returns hue in degrees, saturation from 0 to 1 and value from 0 to 1.
        return new double[]{h, max <= 0 ? 0 : d / max, max};
    }

    /** Packs a colour as ABGR. */
    public static int abgr(int a, int r, int g, int b) { return a << 24 | b << 16 | g << 8 | r; }

    /** Paints all sub-pixels of one texel. */
    private static void fill(int[] d, int wx, int wv, int c) {
        for (int ty = 0; ty < SUB; ty++) {
            for (int tx = 0; tx < SUB; tx++) {
                // This has no bounds check. Callers pass texels inside the 32x16 area or guard
                // through isSkin.
                d[((wv * SUB + ty) * SIZE) + wx * SUB + tx] = c;
            }
        }
    }

    private static void sub(int[] d, int sx, int sy, int c) {
        // Sub-pixels off the 256x256 image are dropped silently. That lets patterns spill past the
        // edges without failing.
        if (sx < 0 || sy < 0 || sx >= SIZE || sy >= SIZE) return;
        d[sy * SIZE + sx] = c;
    }

    // ---- the flags ----

    /** A translucent pale wash over every skin texel. */
    public int[] pale() {
        int[] out = new int[65536];
        // Alpha 64, so the wash tints the skin without hiding it.
        int c = abgr(64, 170, 186, 166);
        for (int x = 0; x < 32; x++) {
            for (int v = 0; v < 16; v++) if (isSkin(x, v)) fill(out, x, v, c);
        }
        return out;
    }

    /**
     * Dark shadow on the skin below each eye, with a fainter texel one row
     * further down at the outer corner.
     */
    public int[] eyeRings() {
        int[] out = new int[65536];
        int purple = abgr(120, 60, 30, 50);
        int soft = abgr(55, 60, 30, 50);
        for (int side = 0; side < 2; side++) {
            List<Integer> row = eyePixels(side);
            if (row.isEmpty()) continue;
            // Only skin texels are shaded. When eyeRow + 1 or + 2 passes row 15, face() makes
            // isSkin false.
            for (int x : row) if (isSkin(x, eyeRow + 1)) fill(out, x, eyeRow + 1, purple);
            // The outer corner is the leftmost pixel of the left eye and the rightmost pixel of
            // the right eye.
            int outer = side == 0 ? row.get(0) : row.get(row.size() - 1);
            if (isSkin(outer, eyeRow + 2)) fill(out, outer, eyeRow + 2, soft);
        }
        return out;
    }

    /**
     * Black pupils: fills the found pupil and widens it by two sub-columns into
     * the adjacent white; without a pupil, a two sub-column pupil is drawn in the
     * inner white.
     */
    public int[] pupils() {
        int[] out = new int[65536];
        int black = abgr(255, 12, 8, 10);
        for (int side = 0; side < 2; side++) {
            List<Integer> row = whites.get(side);
            if (row.isEmpty()) continue;
            int top = eyeRow;
            int p = pupil[side];
            if (p >= 0) {
                fill(out, p, eyeRow, black);
                // edge is the white next to the pupil: the last white when the pupil lies right of
                // the first white, and the first white otherwise.
                int edge = p > row.get(0) ? row.get(row.size() - 1) : row.get(0);
                boolean right = p > edge;
                for (int i = 0; i < 2; i++) {
                    // The two sub-columns of the edge white nearest the pupil are painted black.
                    // For example, with white 9 and pupil 10, right is true and sub-columns 39 and
                    // 38 are filled over the full texel height.
                    int x = edge * SUB + (right ? SUB - 1 - i : i);
                    for (int ty = 0; ty < SUB; ty++) sub(out, x, top * SUB + ty, black);
                }
            } else {
                // With no pupil, the inner white is used, and sub-columns 1 and 2 of it form a
                // centred two-sub-pixel pupil.
                int edge = side == 0 ? row.get(row.size() - 1) : row.get(0);
                for (int sx = 1; sx < 3; sx++) for (int ty = 0; ty < SUB; ty++) {
                    sub(out, edge * SUB + sx, top * SUB + ty, black);
                }
            }
        }
        return out;
    }

    /** A small whitish smear centred between the eyes, below the nose. */
    public int[] nose() {
        int[] out = new int[65536];
        int c = centerSub();
        // These are the two texel columns on either side of the centre. For example, c = 48 gives
        // columns 11 and 12, and c = 50 gives 12 for both.
        int wxl = Math.floorDiv(c - 1, SUB);
        int wxh = Math.floorDiv(c, SUB);
        int v = eyeRow + 1;
        // A dark texel on either centre column of the row below the eyes is taken
        // as the nose; the smear then goes one row lower.
        boolean below = v <= 15 && (dark(wxl, v) || dark(wxh, v));
        // With eyeRow 12, a dark texel puts the smear at sub-row 56. Otherwise it goes at 54, the
        // middle of the row below the eyes.
        int by = below && v + 1 <= 15 ? (v + 1) * SUB : v * SUB + 2;
        int hi = abgr(215, 248, 248, 250);
        int mid = abgr(130, 248, 248, 250);
        int lo = abgr(75, 248, 248, 250);
        // {dx, dy, weight}: 3 strong, 2 mid, otherwise faint.
        int[][] px = {
            {-3,0,1},{-2,0,2},{-1,0,3},{0,0,3},{1,0,2},{2,0,1},
            {-2,1,1},{-1,1,2},{0,1,3},{1,1,1},{-4,-1,1},{3,2,1},{-1,2,1},
        };
        for (int[] p : px) {
            int col = p[2] == 3 ? hi : p[2] == 2 ? mid : lo;
            sub(out, c + p[0], by + p[1], col);
        }
        return out;
    }

    private boolean dark(int wx, int v) {
        int c = visible[wx][v];
        // Anything that is not skin counts as dark, as does skin under 80% of the reference
        // luminance.
        return !isSkin(wx, v) || lum(c) < lum(skinRef) * 0.8;
    }

    /**
     * Sweat drops on free skin texels: three above the eyes, one beside each eye
     * and one on each side face.
     */
    public int[] sweat() {
        int[] out = new int[65536];
        Set<Long> picked = new HashSet<>();
        // outerLeft is the leftmost left-eye column, but never right of 9. outerRight is the
        // rightmost right-eye column, but never left of 14.
        int outerLeft = Math.min(eyePixels(0).isEmpty() ? 9 : eyePixels(0).get(0), 9);
        int outerRight = Math.max(eyePixels(1).isEmpty() ? 14 : eyePixels(1).get(eyePixels(1).size() - 1), 14);
        int n = 0;
        for (int tx : new int[]{outerLeft, 11, outerRight - 1}) {
            // Face 3 is the front face. Drops go only in the three rows above the eyes and start
            // their search on the row just above.
            int[] p = nearest(tx, eyeRow - 1, 3, picked, (x, v) -> v < eyeRow && v >= eyeRow - 3, 3);
            if (p != null) drop(out, p[0], p[1], n++);
        }
        // Just outside each eye on the eye row.
        for (int tx : new int[]{outerLeft - 1, outerRight + 1}) {
            // Here picked.add doubles as the duplicate check. Unlike nearest, it does not reject
            // texels that touch an earlier drop.
            if (tx >= 8 && tx < 16 && isSkin(tx, eyeRow) && picked.add(key(tx, eyeRow))) drop(out, tx, eyeRow, n++);
        }
        // One drop on each side face, near the front edge.
        int[] c = nearest(6, eyeRow - 1, 2, picked, (x, v) -> v >= eyeRow - 3 && v <= eyeRow + 1 && x >= 4, 3);
        if (c != null) drop(out, c[0], c[1], n++);
        c = nearest(17, eyeRow - 1, 4, picked, (x, v) -> v >= eyeRow - 3 && v <= eyeRow + 1 && x <= 19, 3);
        if (c != null) drop(out, c[0], c[1], n++);
        return out;
    }

    /**
     * Packs x into the high 32 bits and v into the low 32 bits, to use as a set key.
     */
    private static long key(int x, int v) { return (long) x << 32 | v; }

    /**
     * Searches outward from (tx, ty) for the first skin texel on the wanted face
     * that passes {@code ok} and is not next to a picked one; marks it picked.
     */
    private int[] nearest(int tx, int ty, int wanted, Set<Long> picked, Where ok, int maxRing) {
        // The search visits diamonds of growing Manhattan distance, top to bottom and left before
        // right. For d = 1 the order is (0,-1), (-1,0), (1,0), (0,1). The first match is taken, so
        // the result depends on this order.
        for (int d = 0; d <= maxRing; d++) {
            for (int dy = -d; dy <= d; dy++) {
                int rest = d - Math.abs(dy);
                for (int dx : rest == 0 ? new int[]{0} : new int[]{-rest, rest}) {
                    int x = tx + dx, y = ty + dy;
                    if (face(x, y) == wanted && isSkin(x, y) && ok.ok(x, y) && !near(picked, x, y)) {
                        picked.add(key(x, y));
                        return new int[]{x, y};
                    }
                }
            }
        }
        return null;
    }

    @FunctionalInterface private interface Where { boolean ok(int x, int y); }

    private static boolean near(Set<Long> points, int x, int y) {
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            // This checks the texel itself and its eight neighbours, so picked texels never touch
            // one another.
            if (points.contains(key(x + dx, y + dy))) return true;
        }
        return false;
    }

    private static void drop(int[] out, int wx, int wv, int n) {
        int hi = abgr(190, 228, 242, 253);
        int mid = abgr(120, 190, 220, 244);
        int lo = abgr(80, 190, 220, 244);
        // The drop counter varies the placement: even n shifts it one sub-column right, and n % 3
        // == 1 shifts it one sub-row down. Points that fall off the image are clipped by sub.
        int sx = wx * SUB + (n % 2 == 0 ? 1 : 0);
        int sy = wv * SUB + (n % 3 == 1 ? 1 : 0);
        // Light top, fuller body, faint tail.
        sub(out, sx + 1, sy, hi);
        sub(out, sx, sy + 1, hi);
        sub(out, sx + 1, sy + 1, mid);
        sub(out, sx, sy + 2, mid);
        sub(out, sx + 1, sy + 2, mid);
        sub(out, sx + 1, sy + 3, lo);
    }

    /**
     * Decay: dark shading under the eyes, on the lower cheeks and side faces,
     * plus a few two-texel sores.
     */
    public int[] decay() {
        int[] out = new int[65536];
        // The same colour at alpha 50, 80 and 110, from faint to strong.
        int[] shades = {
            abgr(50, 70, 40, 50), abgr(80, 70, 40, 50), abgr(110, 70, 40, 50),
        };
        // Two rows of shadow under each eye.
        for (int side = 0; side < 2; side++) for (int x : eyePixels(side)) {
            shadeAt(out, x, eyeRow + 1, shades[2]);
            shadeAt(out, x, eyeRow + 2, shades[1]);
        }
        // Columns 8, 9, 14 and 15 are the outer cheeks of the front face.
        for (int x : new int[]{8, 9, 14, 15}) {
            shadeAt(out, x, eyeRow + 2, shades[1]);
            shadeAt(out, x, eyeRow + 3, shades[0]);
        }
        // Columns 6, 7, 16 and 17 are the edges of the side faces that border the front face.
        for (int x : new int[]{6, 7, 16, 17}) {
            for (int v = eyeRow; v <= eyeRow + 3; v++) shadeAt(out, x, v, v == eyeRow ? shades[0] : shades[1]);
        }
        Set<Long> picked = new HashSet<>();
        int open = abgr(230, 168, 36, 36);
        int dry = abgr(200, 96, 22, 22);
        // {x, row offset from the eye row, 1 horizontal pair / 0 vertical pair}
        int[][] sores = {
            {10, -2, 1},
            { 8,  3, 1},
            {14,  2, 0},
            { 3,  0, 0},
            {20, -2, 1},
            {27, -1, 1},
        };
        for (int[] s : sores) {
            // With eyeRow 12, {10, -2} starts at row 10 on the front face, and {27, -1} starts at
            // row 11 on face 5.
            int y = eyeRow + s[1];
            int dx = s[2] == 1 ? 1 : 0, dy = s[2] == 1 ? 0 : 1;
            int[] p = pair(s[0], y, dx, dy, picked);
            // The first texel of the pair gets the open colour and its partner, to the right or
            // below, gets the dry colour.
            if (p != null) { fill(out, p[0], p[1], open); fill(out, p[0] + dx, p[1] + dy, dry); }
        }
        return out;
    }

    private void shadeAt(int[] d, int wx, int wv, int c) {
        // Rows past 15 are skipped, because eyeRow + 3 can reach 17.
        if (wv <= 15 && isSkin(wx, wv)) fill(d, wx, wv, c);
    }

    private int[] pair(int wx, int wv, int dx, int dy, Set<Long> picked) {
        // The face is taken from the start point, and both texels of the pair must stay on it.
        // When the start lies off the head, face is -1 and isSkin never passes, so the result is
        // null.
        int face = face(wx, wv);
        for (int d = 0; d <= 3; d++) {
            for (int dy2 = -d; dy2 <= d; dy2++) {
                int rest = d - Math.abs(dy2);
                for (int dx2 : rest == 0 ? new int[]{0} : new int[]{-rest, rest}) {
                    int ax = wx + dx2, ay = wv + dy2, bx = ax + dx, by = ay + dy;
                    if (face(ax, ay) == face && face(bx, by) == face
                            && isSkin(ax, ay) && isSkin(bx, by)
                            && !near(picked, ax, ay) && !near(picked, bx, by)) {
                        picked.add(key(ax, ay));
                        picked.add(key(bx, by));
                        return new int[]{ax, ay};
                    }
                }
            }
        }
        return null;
    }

    /** Turns the eye whites red with darker veins and tints the texels above and below them. */
    public int[] redEyes() {
        int[] out = new int[65536];
        int veins = abgr(255, 150, 12, 16);
        int blood = abgr(255, 226, 44, 44);
        Set<Long> eye = new HashSet<>();
        List<int[]> cells = whitePixels();
        for (int[] p : cells) eye.add(key(p[0], p[1]));
        for (int[] p : cells) {
            for (int ty = 0; ty < SUB; ty++) for (int tx = 0; tx < SUB; tx++) {
                // The vein sub-pixels are the even columns of the top sub-row, the odd columns of
                // the bottom sub-row, the left cell of sub-row 1 and the right cell of sub-row 2.
                // Everything else gets the blood colour.
                boolean vein = ty == 0 && tx % 2 == 0 || ty == 3 && tx % 2 == 1
                        || tx == 0 && ty == 1 || tx == 3 && ty == 2;
                sub(out, p[0] * SUB + tx, p[1] * SUB + ty, vein ? veins : blood);
            }
            // Faint red above and below, stronger along the edge touching the eye.
            for (int dy : new int[]{-1, 1}) {
                int v = p[1] + dy;
                // Rows stay between 8 and 15, so only the lower-row faces are tinted, and a white
                // above or below is never overwritten.
                if (v < 8 || v > 15 || eye.contains(key(p[0], v))) continue;
                for (int ty = 0; ty < SUB; ty++) for (int tx = 0; tx < SUB; tx++) {
                    boolean edge = dy < 0 ? ty == 3 : ty == 0;
                    // Each tinted texel also gets one extra strong sub-pixel next to its edge
                    // line, at (1, 2) above the eye and at (2, 1) below it.
                    boolean runoff = dy < 0 ? ty == 2 && tx == 1 : ty == 1 && tx == 2;
                    sub(out, p[0] * SUB + tx, v * SUB + ty,
                            edge || runoff ? abgr(150, 200, 24, 24) : abgr(60, 200, 40, 40));
                }
            }
        }
        return out;
    }

    /** Reads one skin texel as ABGR. */
    @FunctionalInterface
    public interface Pixels { int abgr(int wx, int wv); }
}
