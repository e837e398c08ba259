package app.printer2;

// Receives the bytes the session's connection carries for one channel id.
public interface ChannelDataListener {
}
