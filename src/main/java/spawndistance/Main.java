/*
 * Spawn-distance plugin: a player command reports how far a player stands from their world's spawn
 * point, either once in chat or as a toggle for repeating action-bar updates. The command handler
 * adds and removes players in a shared list, a repeating task started in onEnable reads that list
 * every five ticks, and the quit handler drops departing players from it. The task is scheduled as
 * a sync task, so it runs on the server thread like the command and quit handlers.
 */
package spawndistance;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Both prefixes are read once, when the plugin object is constructed, so later config reloads
     * never change them.
     */
    String prefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.NormalPrefix"));
    String rprefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ErrorPrefix"));
    /**
     * Players who toggled action-bar updates on; the repeating task only messages players found
     * here.
     */
    ArrayList<Player> players = new ArrayList<Player>();

    /**
     * Clearing the list and cancelling every task owned by this plugin stops the action-bar loop
     * started in onEnable.
     */
    public void onDisable() {
        players.clear();
        Bukkit.getScheduler().cancelTasks(this);
        Bukkit.getConsoleSender().sendMessage("§4[§c" + this.getDescription().getName() + "§4] §6v" + this.getDescription().getVersion() + " is now disabled.");
    }

    public void onEnable() {
        this.getCommand("spawndistance").setExecutor(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        // saveDefaultConfig writes the bundled config only if none exists, copyDefaults fills in
        // missing keys, and reloadConfig then rereads the file.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        reloadConfig();
        Bukkit.getConsoleSender().sendMessage("§2[§a" + this.getDescription().getName() + "§2] §6v" + this.getDescription().getVersion() + " is now enabled.");

        // Every 5 ticks, show the spawn distance in the action bar of players who toggled it on
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {

            @Override
            public void run() {
                // Walks all online players and skips any not in the toggle list, so offline
                // entries are never messaged.
                for (Player pl : Bukkit.getOnlinePlayers()) {
                    if (players.contains(pl)) {
                        // Spawn is taken from the player's own world, so Location.distance
                        // compares two points in the same world and does not throw.
                        Location spawn = pl.getWorld().getSpawnLocation();
                        Location ploc = pl.getLocation();

                        Double distance = ploc.distance(spawn);
                        // Rounds to two decimals, e.g. 12.3456 becomes 1234.56, rounds to 1235,
                        // then divides back to 12.35.
                        distance = Math.round(distance * 100.0) / 100.0;
                        // The flag is reread on every run, so listed players get nothing while it
                        // is false.
                        if (getConfig().getBoolean("ActionBarMessage")) {
                            ActionBar.sendActionBar(pl, ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.DistanceMessage")).replaceAll("%distance%", String.valueOf(distance)));
                        }
                    }
                }
            }
        }, 0L, 5L);
    }

    @Override
    public boolean onCommand(CommandSender cs, Command cmd, String label, String[] args) {
        // Either command name is accepted before any argument handling.
        if (cmd.getName().equalsIgnoreCase("spawndistance") || cmd.getName().equalsIgnoreCase("sd")) {
            if (cs instanceof Player) {
                Player p = (Player)cs;
                if (args.length == 0) {
                    // Operators pass without the permission node.
                    if (!p.isOp() && !p.hasPermission("spawndistance.own")) {
                        p.sendMessage(rprefix + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.NoPermissions")));
                        p.playSound(p.getLocation(), Sound.VILLAGER_NO, 1, 1);
                    } else {
                        Location spawn = p.getWorld().getSpawnLocation();
                        Location ploc = p.getLocation();

                        Double distance = ploc.distance(spawn);
                        distance = Math.round(distance * 100.0) / 100.0;

                        // With action-bar messages enabled the command toggles list membership
                        // instead of printing; with them disabled it prints the distance once and
                        // leaves the list alone.
                        if (getConfig().getBoolean("ActionBarMessage")) {
                            if (players.contains(p)) {
                                players.remove(p);
                                p.sendMessage(prefix +ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.DisabledMessage")));
                            } else {
                                players.add(p);
                                p.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.EnabledMessage")));
                            }
                        } else {
                            p.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.DistanceMessage")).replaceAll("%distance%", String.valueOf(distance)));
                        }
                    }
                } else if (args.length == 1) {
                    // Looking up another player needs a separate permission from checking one's
                    // own distance.
                    if (!p.isOp() && !p.hasPermission("spawndistance.others")) {
                        p.sendMessage(rprefix + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.NoPermissions")));
                        p.playSound(p.getLocation(), Sound.VILLAGER_NO, 1, 1);
                    } else {
                        try {
                            // getPlayer returns null when no online player matches the given name,
                            // which leads to the not-online branch.
                            Player target = Bukkit.getServer().getPlayer(args[0]);
                            if(target != null) {
                                Location spawn = target.getWorld().getSpawnLocation();
                                Location ploc = target.getLocation();

                                Double distance = ploc.distance(spawn);
                                distance = Math.round(distance * 100.0) / 100.0;

                                // replace, not replaceAll, so a name with a dollar sign or
                                // backslash is inserted literally.
                                p.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.DistanceFromPlayerMessage")).replaceAll("%distance%", String.valueOf(distance)).replace("%player%", target.getName()));
                            } else {
                                p.sendMessage(rprefix + ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.PlayerNotOnline")));
                                p.playSound(p.getLocation(), Sound.VILLAGER_NO, 1,1);
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // Reached for two or more arguments.
                    p.sendMessage(rprefix + "Wrong Usage! Use: §6/sd <Player>");
                    p.playSound(p.getLocation(), Sound.VILLAGER_NO, 1, 1);
                }
            } else {
                // Non-player senders such as the console cannot use the command because distances
                // need a location.
                cs.sendMessage(rprefix + "This Command is only for Player!");
            }
        }
        // Returning true means Bukkit never prints the command's usage text, even after errors.
        return true;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (players.contains(p)) {
            players.remove(p);
        }
    }
}
