/*
 * Per-player counters for the veinminer: blocks mined, ores collected, veinmine uses and the last
 * tier announced. calculateTier derives a tier from 1 to 4 by comparing blocksMined with the
 * configured thresholds, while currentTier only records the tier already reached, so comparing the
 * two detects a tier-up.
 */
package dev.synozo.bvm;

import java.io.Serializable;

public class PlayerStats implements Serializable {
    private static final long serialVersionUID = 2L;

    private long blocksMined = 0;
    private long totalOresCollected = 0;
    /**
     * Starts at 1, the lowest tier calculateTier returns; setCurrentTier keeps the same floor.
     */
    private int currentTier = 1;
    private long veinminesUsed = 0; // track number of times veinmine was used

    /** Adds mined blocks to both the mined and collected totals. */
    public void addBlocksMined(int count) {
        // Zero or negative counts are ignored, so totals never drop through this method.
        if (count <= 0) return;
        this.blocksMined += count;
        this.totalOresCollected += count;
    }

    /** Track that a veinmine event occurred (for stats). */
    public void incrementVeinmines() {
        this.veinminesUsed++;
    }

    public long getBlocksMined() { return blocksMined; }
    public long getTotalOresCollected() { return totalOresCollected; }
    public int  getCurrentTier() { return currentTier; }
    public long getVeinminesUsed() { return veinminesUsed; }

    /** Setters clamp values to their valid minimum. */
    public void setBlocksMined(long val) { this.blocksMined = Math.max(0, val); }
    public void setTotalOresCollected(long val) { this.totalOresCollected = Math.max(0, val); }
    public void setCurrentTier(int tier) { this.currentTier = Math.max(1, tier); }
    public void setVeinminesUsed(long val) { this.veinminesUsed = Math.max(0, val); }

    /** Returns a copy of these stats. */
    public PlayerStats copy() {
        PlayerStats c = new PlayerStats();
        c.blocksMined = this.blocksMined;
        c.totalOresCollected = this.totalOresCollected;
        c.currentTier = this.currentTier;
        c.veinminesUsed = this.veinminesUsed;
        return c;
    }

    /**
     * Thresholds are checked from tier 4 down and the first one met wins; with thresholds 100, 500
     * and 2000 for tiers 2, 3 and 4, 600 mined gives tier 3. Tier 1 needs no threshold.
     */
    public int calculateTier(PluginConfig config) {
        if (blocksMined >= config.getTierThreshold(4)) return 4;
        if (blocksMined >= config.getTierThreshold(3)) return 3;
        if (blocksMined >= config.getTierThreshold(2)) return 2;
        return 1;
    }

    @Override
    public String toString() {
        return "PlayerStats{" +
                "blocksMined=" + blocksMined +
                ", totalOresCollected=" + totalOresCollected +
                ", currentTier=" + currentTier +
                ", veinminesUsed=" + veinminesUsed + '}';
    }
}
