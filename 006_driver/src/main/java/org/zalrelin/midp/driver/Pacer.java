/*
 * Simulates a track where, on each nextStep call, random events enter three parallel sliding
 * windows and are judged against a movable position once they reach index WINDOW_LENGTH-1. history
 * holds stride codes, targets holds random rows from 0 to 11, and offsets holds rare extra rows,
 * with Integer.MIN_VALUE marking an empty slot. The caller moves the position through retreat and
 * advance, and forced drift in pending can override it. Each call lowers budget, and the return
 * value reports whether the budget ran out or a window entry lined up with the position.
 */
package org.zalrelin.midp.driver;

import java.util.Random;

class Pacer {

    /**
     * history values are 0 on ordinary ticks and one of these codes on event ticks.
     */
    public static final int ACTION_UP       = 1;
    public static final int ACTION_DOWN     = 2;
    public static final int ACTION_NONE     = -1;

    /**
     * Values that nextStep returns; 0 means nothing happened.
     */
    public static final int KIND_SMALL      = 1;
    public static final int KIND_MEDIUM     = 2;
    public static final int KIND_LARGE      = 3;

    public static final int WINDOW_LENGTH   = 30;
    public static final int TARGET_RANGE    = 12;
    private static final int HALF_WINDOW    = (WINDOW_LENGTH/2);
    public static final int SETTLE_STEPS    = 3;
    public static final int BUDGET_CAP      = 700;
    private static final int BUDGET_BONUS   = 200;

    /**
     * Index 0 is newest, so an entry is judged 29 shifts after it enters.
     */
    private int[] history       = new int[WINDOW_LENGTH+2];
    private int[] targets       = new int[WINDOW_LENGTH+2];
    private int[] offsets       = new int[WINDOW_LENGTH+2];
    private int   position      = TARGET_RANGE/2;
    private int   tick          = 0;
    private int   penalty       = 0;
    private int   budget        = BUDGET_CAP;
    /**
     * Remaining forced moves, with the sign giving direction; while this is nonzero, retreat and
     * advance do nothing.
     */
    private int   pending       = 0;
    private Random random;

    public Pacer() {
        random = new Random();
        for (int i=0; i<offsets.length; i++) {
            offsets[i] = Integer.MIN_VALUE;
        }
    }

    /**
     * No bounds check here; nextStep clamps the position only while penalty is positive.
     */
    public void retreat() {
        if (pending == 0) {
            position--;
        }
    }

    public void advance() {
        if (pending == 0) {
            position++;
        }
    }

    public int nextStep() {

        int stride = 0;
        int target;
        int distance;

        // For example, tick 113 gives (113+15)%128 == 0 and so ACTION_NONE, while tick 30 gives a
        // random 1 or 2.
        if ((tick+HALF_WINDOW)%128 == 0) {
            stride = ACTION_NONE;
        } else if (tick%HALF_WINDOW == 0) {
            stride = (Math.abs(random.nextInt()) % 2) + 1;
        }
        tick++;
        System.arraycopy(
                history, 0, 
                history, 1, 
                history.length-1);
        history[0] = stride;

        // The remainder lies between -11 and 11, so abs gives 0 to 11.
        target = Math.abs(random.nextInt() % TARGET_RANGE);
        System.arraycopy(
                targets, 0, 
                targets, 1, 
                targets.length-1);
        targets[0] = target;

        // offsets shift on even ticks only, and a new value enters when (tick/2)%30 equals 12,
        // such as at tick 24 and again at tick 84.
        if (tick%2 == 0) {
            System.arraycopy(
                    offsets, 0, 
                    offsets, 1, 
                    offsets.length-1);
            // a new offset enters once per WINDOW_LENGTH shifts, otherwise the slot stays empty
            if ((tick/2)%WINDOW_LENGTH == 
                    TARGET_RANGE) {
                offsets[0] = Math.abs(
                        random.nextInt() % 
                        TARGET_RANGE);
            } else {
                offsets[0] = Integer.MIN_VALUE; 
            }
        }

        // This runs after all three shifts, so matching indices refer to the same entries.
        adjustOffsets();

        // Drift applies a shrinking step, so pending=2 moves the position +2 and then +1, and each
        // of those ticks costs one budget.
        position += pending;
        if (pending > 0) {
            pending--;
            budget--;
        } else if (pending < 0) {
            pending++;
            budget--;
        }

        // Outside 0..11 with penalty left, this costs two budget and one penalty and clamps the
        // position to -3..14.
        if (position < 0 || position >= TARGET_RANGE) {
            if (penalty > 0) {
                penalty--;
                budget--;
                if (position < -3) {
                    position = -3;
                } else if (position >= 15) {
                    position = 14;
                }
                budget--;
            } else {
                budget--;
            }
        } else {
            budget--;
        }

        // budget used up
        if (budget <= 0) {
            return KIND_SMALL;
        }
        stride = history[WINDOW_LENGTH-1];
        target = targets[WINDOW_LENGTH-1];

        switch (stride) {
            // Only an exact match pays out: budget +200 capped at 700, and penalty +10.
            case ACTION_NONE: {
                if (target == position) {
                    budget += BUDGET_BONUS;
                    if (budget > BUDGET_CAP) {
                        budget = BUDGET_CAP;
                    }
                    penalty += 10;
                }
                break;
            }
            case ACTION_UP: {
                distance = Math.abs(target - position);
                if (distance < 2) {
                    // An early return skips the offset check on this tick.
                    return KIND_MEDIUM;
                }
                penalty += 5;
                break;
            }
            case ACTION_DOWN: {
                distance = Math.abs(target - position);
                if (distance < 2) {
                    // Gives a drift of ±1 to ±3, and the penalty is lowered but not below 0.
                    pending = (Math.abs(random.nextInt()) % 3) + 1;
                    if (random.nextInt() < 0) {
                        pending *= -1;
                    }
                    if (penalty > 0) {
                        penalty--;
                    }
                } else {
                    penalty++;
                }
                break;
            }
        }

        // Empty slots are skipped; a filled slot pays when it is within 1 of the position and
        // otherwise adds 3 penalty.
        int offset = offsets[WINDOW_LENGTH-1];
        if (offset != Integer.MIN_VALUE) {
            distance = Math.abs(offset - position);
            if (distance < 2) {
                return KIND_LARGE;
            }
            penalty += 3;
        }

        return 0;
    }

    /**
     * Pushes filled offsets away from targets that carry a positive stride. In slots 0..3 the
     * target is in the same slot and the push is 2, with minDiff 0 pushing down. Deeper slots
     * compare targets 3 and 4 slots nearer index 0, for example i=10 against 7 and 6, at 1 per
     * match.
     */
    public void adjustOffsets() {
        for (int i=0; i<=SETTLE_STEPS; i++) {
            if (offsets[i] != Integer.MIN_VALUE) {
                int minDiff = offsets[i] - targets[i];
                if (history[i] > 0) {
                    if (Math.abs(minDiff) < 2) {
                        if (minDiff > 0) {
                            offsets[i] += 2;
                        } else {
                            offsets[i] -= 2;
                        }
                    }
                }
            }
        }
        for (int i=SETTLE_STEPS+1; i<WINDOW_LENGTH; i++) {
            int offset = offsets[i];
            if (offset != Integer.MIN_VALUE) {
                int minDiff1 = offset - targets[i-SETTLE_STEPS];
                int minDiff2 = offset - targets[i-SETTLE_STEPS-1];
                
                if (history[i-SETTLE_STEPS] > 0) {
                    if (Math.abs(minDiff1) < 2) {
                        if (minDiff1 > 0) {
                            offsets[i]++;
                        } else {
                            offsets[i]--;
                        }
                    }
                }
                if (history[i-SETTLE_STEPS-1] > 0) {
                    if (Math.abs(minDiff2) < 2) {
                        if (minDiff2 > 0) {
                            offsets[i]++;
                        } else {
                            offsets[i]--;
                        }
                    }
                }

                boolean noGoal = true;
                // This keeps i-j between i-4 and 30; for example, i=29 starts j at -1 and reads
                // indices 30 down to 25.
                int minHistory = Math.max(
                        -SETTLE_STEPS-1, i-WINDOW_LENGTH);
                for (int j=minHistory; 
                        j<=SETTLE_STEPS+1; j++) {
                    if (history[i-j] > 0) {
                        noGoal = false;
                        break;
                    }
                }
                // drift back into range, judged by the value before this step's nudges
                if (noGoal) {
                    if (offset < 0) {
                        offsets[i]++;
                    } else if (offset >= TARGET_RANGE) {
                        offsets[i]--;
                    }
                }

            }
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the live array, so later nextStep calls change what the caller holds.
     */
    public int[] getHistory() {
        return history;
    }

    public int[] getTargets() {
        return targets;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public int getPenalty() {
        return penalty;
    }

    public int getBudget() {
        return budget;
    }
}
