package com.quadanex.cleanrobot.nativecaller;

import java.util.ArrayDeque;
import java.util.List;

/**
 * STAND-IN part (see RobotStandIn): the paths the stand-in robot drives on its home grid
 * (HomeMap): shortest ways between cells, back-and-forth lanes over a region, a region's outline
 * for edge cleaning and a square spiral for spot cleaning. Cells are indexes y * SIZE_X + x; a
 * cell can be driven on when it is floor and not inside a no-go zone.
 */
final class CleanPath {

    /** Lane spacing and the reach of the robot's brushes from its centre, in cells. */
    static final int LANE = 6;
    static final int REACH = 3;

    private final byte[] home;
    private final boolean[] blocked;

    CleanPath(byte[] home, boolean[] blocked) {
        this.home = home;
        this.blocked = blocked;
    }

    boolean passable(int cell) {
        return cell >= 0 && cell < home.length && home[cell] != HomeMap.WALL && home[cell] != 0
                && (blocked == null || !blocked[cell]);
    }

    /** Appends the shortest way from the path's last cell (or from) to to; false if none. */
    boolean goTo(List<Integer> path, int from, int to) {
        int start = path.isEmpty() ? from : path.get(path.size() - 1);
        if (start == to) {
            return true;
        }
        int[] previous = new int[home.length];
        java.util.Arrays.fill(previous, -1);
        previous[start] = start;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            int c = queue.poll();
            if (c == to) {
                break;
            }
            int x = c % HomeMap.SIZE_X;
            int[] next = {x > 0 ? c - 1 : -1, x + 1 < HomeMap.SIZE_X ? c + 1 : -1, c - HomeMap.SIZE_X, c + HomeMap.SIZE_X};
            for (int q : next) {
                if ((passable(q) || q == to) && previous[q] < 0) {
                    previous[q] = c;
                    queue.add(q);
                }
            }
        }
        if (previous[to] < 0) {
            return false;
        }
        int at = path.size();
        for (int c = to; c != start; c = previous[c]) {
            path.add(at, c);
        }
        return true;
    }

    /** Cells of region the robot's centre can reach while keeping REACH cells off any obstacle. */
    boolean[] inner(boolean[] region) {
        boolean[] inner = new boolean[region.length];
        boolean any = false;
        for (int i = 0; i < region.length; i++) {
            if (!region[i]) {
                continue;
            }
            int x = i % HomeMap.SIZE_X, y = i / HomeMap.SIZE_X;
            boolean clear = true;
            for (int dy = -REACH; dy <= REACH && clear; dy++) {
                for (int dx = -REACH; dx <= REACH && clear; dx++) {
                    int nx = x + dx, ny = y + dy;
                    clear = nx >= 0 && ny >= 0 && nx < HomeMap.SIZE_X && ny < HomeMap.SIZE_Y
                            && passable(ny * HomeMap.SIZE_X + nx);
                }
            }
            inner[i] = clear;
            any |= clear;
        }
        return any ? inner : region;
    }

    /**
     * Back-and-forth lanes over the cells of lanes, LANE rows apart starting offset rows above the
     * lowest, each run of cells driven end to end, direction alternating.
     */
    void lanes(List<Integer> path, int from, boolean[] lanes, int offset) {
        int minRow = HomeMap.SIZE_Y, maxRow = -1;
        for (int i = 0; i < lanes.length; i++) {
            if (lanes[i]) {
                minRow = Math.min(minRow, i / HomeMap.SIZE_X);
                maxRow = Math.max(maxRow, i / HomeMap.SIZE_X);
            }
        }
        if (maxRow < 0) {
            return;
        }
        int first = minRow + offset, last = maxRow - offset;
        if (first > last) {
            first = (minRow + maxRow) / 2;
            last = first;
        }
        boolean east = true;
        int row = first;
        while (true) {
            lane(path, from, lanes, row, east);
            east = !east;
            if (row >= last) {
                break;
            }
            row = Math.min(row + LANE, last);
        }
    }

    private void lane(List<Integer> path, int from, boolean[] lanes, int row, boolean east) {
        int base = row * HomeMap.SIZE_X;
        for (int k = 0; k < HomeMap.SIZE_X; k++) {
            int x = east ? k : HomeMap.SIZE_X - 1 - k;
            if (!lanes[base + x]) {
                continue;
            }
            int end = x;
            while (end + (east ? 1 : -1) >= 0 && end + (east ? 1 : -1) < HomeMap.SIZE_X
                    && lanes[base + end + (east ? 1 : -1)]) {
                end += east ? 1 : -1;
            }
            if (goTo(path, from, base + x)) {
                for (int c = x; c != end; ) {
                    c += east ? 1 : -1;
                    path.add(base + c);
                }
            }
            k += Math.abs(end - x);
        }
    }

    /** Once around the outline of region's inner cells, starting where it is nearest. */
    void outline(List<Integer> path, int from, boolean[] region) {
        List<Integer> ring = HomeMap.trace(inner(region));
        if (ring.isEmpty() || !goTo(path, from, ring.get(0))) {
            return;
        }
        for (int k = 1; k < ring.size(); k++) {
            goTo(path, from, ring.get(k));
        }
        goTo(path, from, ring.get(0));
    }

    /** A square spiral around centre, rings LANE cells apart out to radius cells. */
    void spiral(List<Integer> path, int from, int centre, int radius) {
        int cx = centre % HomeMap.SIZE_X, cy = centre / HomeMap.SIZE_X;
        goTo(path, from, centre);
        for (int r = LANE; r <= radius; r += LANE) {
            int[][] corners = {{cx - r, cy - r + LANE}, {cx - r, cy + r}, {cx + r, cy + r}, {cx + r, cy - r}, {cx - r, cy - r}};
            for (int[] corner : corners) {
                int x = Math.max(0, Math.min(HomeMap.SIZE_X - 1, corner[0]));
                int y = Math.max(0, Math.min(HomeMap.SIZE_Y - 1, corner[1]));
                int cell = y * HomeMap.SIZE_X + x;
                if (passable(cell)) {
                    goTo(path, from, cell);
                }
            }
        }
    }

    /** Floor cells within radius cells (square) of centre. */
    boolean[] square(int centre, int radius) {
        boolean[] region = new boolean[home.length];
        int cx = centre % HomeMap.SIZE_X, cy = centre / HomeMap.SIZE_X;
        for (int y = Math.max(0, cy - radius); y <= Math.min(HomeMap.SIZE_Y - 1, cy + radius); y++) {
            for (int x = Math.max(0, cx - radius); x <= Math.min(HomeMap.SIZE_X - 1, cx + radius); x++) {
                region[y * HomeMap.SIZE_X + x] = passable(y * HomeMap.SIZE_X + x);
            }
        }
        return region;
    }
}
