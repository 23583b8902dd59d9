package spawndistance;

import net.minecraft.server.v1_8_R3.ChatComponentText;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Works only on CraftBukkit v1_8_R3, because the player is cast to that version's CraftPlayer.
 */
public class ActionBar {

    // Bukkit 1.8.8 has no action bar API: a chat packet with position 2 shows the text above the hotbar.
    public static void sendActionBar(Player p, String message) {
        ((CraftPlayer)p).getHandle().playerConnection.sendPacket(new PacketPlayOutChat(new ChatComponentText(message), (byte)2));
    }
}
