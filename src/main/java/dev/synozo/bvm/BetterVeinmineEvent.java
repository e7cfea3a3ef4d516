package dev.synozo.bvm;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a veinmine breaks its extra blocks, so other plugins can react. Cancelling it stops
 * the whole veinmine before any block breaks; listeners may also change the exp reward.
 */
public class BetterVeinmineEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Block> blocks;
    private final Material oreType;
    private int expReward;
    private boolean cancelled;

    public BetterVeinmineEvent(Player player, List<Block> blocks, Material oreType, int expReward) {
        super(player);
        this.blocks = blocks;
        this.oreType = oreType;
        this.expReward = expReward;
    }

    /** The extra blocks to break, without the origin block; the list is read-only. */
    public List<Block> getBlocks() { return Collections.unmodifiableList(blocks); }
    public Material    getOreType() { return oreType; }
    public int         getExpReward() { return expReward; }
    public void        setExpReward(int expReward) { this.expReward = expReward; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
