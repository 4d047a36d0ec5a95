package app.linkage;

/** Stand-in for the game's connection to the server; it keeps the held slot and pitch the server was told. */
public class Connection {
    int serverHeldSlot;
    float serverPitch;

    public void select(SlotFactory packet) {
        serverHeldSlot = packet.slot;
    }
}
