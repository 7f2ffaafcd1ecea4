/*
 * Finds a bright card in camera frames and converts YUV frames to ARGB pixels. analyzeY samples a
 * luma plane on a coarse grid and returns the mean brightness and a card-presence score. yuvToArgb
 * converts subsampled YUV planes into packed opaque ARGB ints. findQuad takes such ARGB pixels,
 * thresholds luminance with otsu (floored at 110), closes small gaps with close, keeps the largest
 * 4-connected bright blob and returns its four extreme corners. All methods are static, keep no
 * state and allocate their buffers per call.
 */
package com.calvolia.osmentalist.models;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class CardFinder {
    private CardFinder(){}

    /**
     * The grid is always 64×48 = 3072 samples, whatever the frame size, so analyzeY's cost does
     * not depend on resolution.
     */
    private static final int GRID_W = 64, GRID_H = 48;

    // analyzeY: samples the Y plane on a 64×48 grid; returns {meanLuma, subjectPresence}.
    // subjectPresence is 0 unless the bright blob covers 4–85% of the grid, fills at least half of its
    // bounding box and has an aspect ratio of at most 3:1. Otherwise it is the mean squared luma gradient
    // inside the inset bounding box (sampled sparsely for speed), scaled by fill (full weight from 25%)
    // and reduced when the box touches the grid edges.
    public static double[] analyzeY(ByteBuffer y, int w, int h, int rowStride) {
        int[] lum = new int[GRID_W * GRID_H];
        long sum = 0;
        int[] hist = new int[256];
        for (int gy = 0; gy < GRID_H; gy++) {
            // Samples sit at cell centres: with h = 480, gy = 0 gives py = 0.5 * 480 / 48 = 5.
            int py = (int) ((gy + 0.5f) * h / GRID_H);
            for (int gx = 0; gx < GRID_W; gx++) {
                int px = (int) ((gx + 0.5f) * w / GRID_W);
                // Absolute get(int) leaves the buffer position unchanged, and & 0xFF reads the
                // byte as unsigned 0..255.
                int v = y.get(py * rowStride + px) & 0xFF;
                lum[gy * GRID_W + gx] = v;
                sum += v;
                hist[v]++;
            }
        }
        double avgLuma = sum / (double) (GRID_W * GRID_H);
        // The floor of 110 stops a dark scene from picking a low threshold that would mark
        // background as bright.
        int thr = Math.max(110, otsu(hist, GRID_W * GRID_H));

        int count = 0, minX = GRID_W, maxX = -1, minY = GRID_H, maxY = -1;
        for (int gy = 0; gy < GRID_H; gy++) {
            for (int gx = 0; gx < GRID_W; gx++) {
                if (lum[gy * GRID_W + gx] >= thr) {
                    count++;
                    if (gx < minX) minX = gx;
                    if (gx > maxX) maxX = gx;
                    if (gy < minY) minY = gy;
                    if (gy > maxY) maxY = gy;
                }
            }
        }
        if (count == 0) return new double[]{avgLuma, 0.0};
        double fill = count / (double) (GRID_W * GRID_H);
        int bw = maxX - minX + 1, bh = maxY - minY + 1;
        double bboxFill = count / (double) (bw * bh);
        // With bw = 30 and bh = 20, the aspect is 1.5, which passes the 3:1 limit.
        double aspect = Math.max(bw, bh) / (double) Math.min(bw, bh);

        if (fill < 0.04 || fill > 0.85 || bboxFill < 0.5 || aspect > 3.0) {
            return new double[]{avgLuma, 0.0};
        }
        int edgeTouch = (minX == 0 ? 1 : 0) + (minY == 0 ? 1 : 0)
                + (maxX == GRID_W - 1 ? 1 : 0) + (maxY == GRID_H - 1 ? 1 : 0);
        double edge = edgeTouch == 0 ? 1.0 : (edgeTouch == 1 ? 0.5 : 0.1);

        // Grid cells map back to pixel bounds: with minX = 10 and w = 640, bx0 = 100.
        int bx0 = minX * w / GRID_W;
        int bx1 = (maxX + 1) * w / GRID_W;
        int by0 = minY * h / GRID_H;
        int by1 = (maxY + 1) * h / GRID_H;
        // The box is shrunk by a seventh on each side so that the blob border does not count as
        // texture.
        int ix0 = bx0 + (bx1 - bx0) / 7, ix1 = bx1 - (bx1 - bx0) / 7;
        int iy0 = by0 + (by1 - by0) / 7, iy1 = by1 - (by1 - by0) / 7;
        // The clamp keeps the px + 1 and py + 1 neighbour reads inside the frame.
        ix1 = Math.min(ix1, w - 2);
        iy1 = Math.min(iy1, h - 2);

        int area = Math.max(1, (ix1 - ix0) * (iy1 - iy0));
        // The stride keeps about 20000 samples: an area of 200000 gives sqrt(10) → 3.
        int step = Math.max(1, (int) Math.sqrt(area / 20000.0));
        long varSum = 0;
        int varN = 0;
        for (int py = iy0; py < iy1; py += step) {
            int row = py * rowStride;
            for (int px = ix0; px < ix1; px += step) {
                int c = y.get(row + px) & 0xFF;
                // d1 and d2 are the horizontal and vertical forward differences, so texVar is the
                // mean squared gradient.
                int d1 = c - (y.get(row + px + 1) & 0xFF);
                int d2 = c - (y.get(row + rowStride + px) & 0xFF);
                varSum += d1 * d1 + d2 * d2;
                varN++;
            }
        }
        double texVar = varN == 0 ? 0 : varSum / (double) varN;
        // Fill of 0.1 gives a weight of 0.4, and a box touching one grid edge halves the score
        // again.
        double presence = texVar * Math.min(1.0, fill / 0.25) * edge;

        return new double[]{avgLuma, presence};
    }

    public static int[] yuvToArgb(byte[] y, byte[] u, byte[] v,
                                  int w, int h,
                                  int yRowStride,
                                  int uvRowStride,
                                  int uvPixelStride) {

        int[] out = new int[w * h];

        for (int row = 0; row < h; row++) {
            int yRow = row * yRowStride;
            // Each chroma row serves two luma rows, and each chroma sample serves two columns (col
            // >> 1), which matches 2×2 subsampling. uvPixelStride lets u and v be interleaved.
            int uvRow = (row >> 1) * uvRowStride;

            for (int col = 0; col < w; col++) {
                // BT.601 limited-range conversion with coefficients scaled by 1024; luma below 16
                // is clamped to 0.
                int yy = (y[yRow + col] & 0xFF) - 16;
                int uIdx = (col >> 1);
                int uvIdx = uvRow + uIdx * uvPixelStride;
                int uu = (u[uvIdx] & 0xFF) - 128;
                int vv = (v[uvIdx] & 0xFF) - 128;

                if (yy < 0) yy = 0;

                // The >> 10 undoes the scaling: Y = 235 with neutral chroma gives 219 * 1192 >> 10
                // = 254.
                int r = (yy * 1192 + 1634 * vv) >> 10;
                int g = (yy * 1192 - 833 * vv - 400 * uu) >> 10;
                int b = (yy * 1192 + 2066 * uu) >> 10;

                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;

                // Alpha is always 0xFF, so every output pixel is opaque.
                out[row * w + col] =
                        0xFF000000 |
                                (r << 16) |
                                (g << 8) |
                                b;
            }
        }

        return out;
    }

    // ---------- find card quadrilateral ----------
    // Largest bright (card) blob → its four corners as {x0,y0,x1,y1,x2,y2,x3,y3}, or null if no plausible card.

    public static float[] findQuad(int[] rgb, int w, int h) {
        int n = w * h;
        int[] lum = new int[n];
        int[] hist = new int[256];
        for (int i = 0; i < n; i++) {
            int c = rgb[i];
            // The integer weights sum to 256, so white (255, 255, 255) maps to luma 255.
            int l = (77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF)) >> 8;
            lum[i] = l;
            hist[l]++;
        }
        int thr = Math.max(110, otsu(hist, n));

        boolean[] bright = new boolean[n];
        for (int i = 0; i < n; i++) bright[i] = lum[i] >= thr;

        // The closing radius is w / 80 with a minimum of 2 (8 for w = 640); it joins bright
        // regions split by thin dark marks so the card forms one blob.
        boolean[] closed = close(bright, w, h, Math.max(2, w / 80));

        int[] label = new int[n];
        int next = 1, bestLabel = 0, bestSize = 0;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // Breadth-first 4-connected flood fill. Labels are set when a pixel is enqueued, so each
        // pixel enters the queue at most once.
        for (int i = 0; i < n; i++) {
            if (!closed[i] || label[i] != 0) continue;
            int lab = next++;
            label[i] = lab;
            q.add(i);
            int size = 0;
            while (!q.isEmpty()) {
                int p = q.poll();
                size++;
                int x = p % w, y = p / w;
                if (x > 0) {
                    int nb = p - 1;
                    if (closed[nb] && label[nb] == 0) {
                        label[nb] = lab;
                        q.add(nb);
                    }
                }
                if (x < w - 1) {
                    int nb = p + 1;
                    if (closed[nb] && label[nb] == 0) {
                        label[nb] = lab;
                        q.add(nb);
                    }
                }
                if (y > 0) {
                    int nb = p - w;
                    if (closed[nb] && label[nb] == 0) {
                        label[nb] = lab;
                        q.add(nb);
                    }
                }
                if (y < h - 1) {
                    int nb = p + w;
                    if (closed[nb] && label[nb] == 0) {
                        label[nb] = lab;
                        q.add(nb);
                    }
                }
            }
            // The strict comparison keeps the earlier blob when sizes tie.
            if (size > bestSize) {
                bestSize = size;
                bestLabel = lab;
            }
        }
        // Blobs under 3% of the frame are rejected; this also covers a frame with no bright pixel,
        // where bestSize stays 0.
        if (bestSize < n * 0.03) return null;

        // Corners are the blob pixels with extreme x+y and x−y: t0 is the minimum sum (top-left),
        // t1 the maximum difference (top-right), t2 the maximum sum (bottom-right) and t3 the
        // minimum difference (bottom-left). Ties keep the first pixel in raster order.
        int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE, minDif = Integer.MAX_VALUE, maxDif = Integer.MIN_VALUE;
        int t0 = -1, t1 = -1, t2 = -1, t3 = -1;
        for (int i = 0; i < n; i++) {
            if (label[i] != bestLabel) continue;
            int x = i % w, y = i / w, s = x + y, d = x - y;
            if (s < minSum) {
                minSum = s;
                t0 = i;
            }
            if (s > maxSum) {
                maxSum = s;
                t2 = i;
            }
            if (d > maxDif) {
                maxDif = d;
                t1 = i;
            }
            if (d < minDif) {
                minDif = d;
                t3 = i;
            }
        }

        float[] pts = {t0 % w, t0 / w, t1 % w, t1 / w, t2 % w, t2 / w, t3 % w, t3 / w};
        double area = Math.abs(shoelace(pts));
        // The corner quad must roughly cover the blob: for 10000 blob pixels, its area must lie
        // between 8000 and 16000.
        if (area < bestSize * 0.8 || area > bestSize * 1.6) return null;
        return pts;
    }

    /**
     * Returns the signed shoelace area of the four points in array order; the caller takes the
     * absolute value.
     */
    private static double shoelace(float[] p) {
        double a = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            a += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        return a / 2;
    }

    /**
     * Picks the cut that maximises the between-class variance wB·wF·(mB−mF)². It returns t + 1, so
     * values at or above thr form the brighter class. If every sample falls into one bin, the loop
     * breaks before any update and 128 is returned.
     */
    private static int otsu(int[] hist, int total) {
        long sum = 0;
        for (int t = 0; t < 256; t++) sum += (long) t * hist[t];
        long sumB = 0;
        int wB = 0;
        double maxVar = -1;
        int thr = 128;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            int wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            double mB = sumB / (double) wB;
            double mF = (sum - sumB) / (double) wF;
            // The computation is done in double because wB * wF times a squared mean difference
            // can overflow int.
            double var = (double) wB * wF * (mB - mF) * (mB - mF);
            if (var > maxVar) {
                maxVar = var;
                thr = t + 1;
            }
        }
        return thr;
    }

    /**
     * Morphological closing uses dilation then erosion with the same radius. It fills dark gaps
     * narrower than about 2r without growing the outline.
     */
    private static boolean[] close(boolean[] m, int w, int h, int r) {
        return erode(dilate(m, w, h, r), w, h, r);
    }

    /**
     * Separable square dilation: the row passes mark pixels within r of a set pixel on either
     * side, then the column passes do the same on the result, which gives a (2r+1)×(2r+1) window.
     */
    private static boolean[] dilate(boolean[] m, int w, int h, int r) {
        boolean[] tmp = new boolean[m.length], out = new boolean[m.length];
        for (int y = 0; y < h; y++) {
            int last = -1;
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                if (m[idx]) last = x;
                if (last >= 0 && x - last <= r) tmp[idx] = true;
            }
            last = -1;
            for (int x = w - 1; x >= 0; x--) {
                int idx = y * w + x;
                if (m[idx]) last = x;
                if (last >= 0 && last - x <= r) tmp[idx] = true;
            }
        }
        for (int x = 0; x < w; x++) {
            int last = -1;
            for (int y = 0; y < h; y++) {
                int idx = y * w + x;
                if (tmp[idx]) last = y;
                if (last >= 0 && y - last <= r) out[idx] = true;
            }
            last = -1;
            for (int y = h - 1; y >= 0; y--) {
                int idx = y * w + x;
                if (tmp[idx]) last = y;
                if (last >= 0 && last - y <= r) out[idx] = true;
            }
        }
        return out;
    }

    /**
     * Erosion is built as the complement of dilating the complement. Pixels beyond the frame never
     * count as background, so the frame edges do not eat into a blob.
     */
    private static boolean[] erode(boolean[] m, int w, int h, int r) {
        boolean[] notM = new boolean[m.length];
        for (int i = 0; i < m.length; i++) notM[i] = !m[i];
        boolean[] dil = dilate(notM, w, h, r);
        for (int i = 0; i < dil.length; i++) dil[i] = !dil[i];
        return dil;
    }
}
