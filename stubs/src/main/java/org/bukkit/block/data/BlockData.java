// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
