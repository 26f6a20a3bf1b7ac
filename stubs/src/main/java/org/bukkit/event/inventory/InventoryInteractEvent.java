// Stand-in for the Bukkit API (not Minecraft): a player acts on a menu; the act may be cancelled.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Result result = Result.DEFAULT;

    protected InventoryInteractEvent(InventoryView view) {
        super(view);
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public boolean isCancelled() {
        return result == Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // When uncancelling, Bukkit sets ALLOW, not DEFAULT.
        result = cancel ? Result.DENY : Result.DEFAULT;
    }
}
