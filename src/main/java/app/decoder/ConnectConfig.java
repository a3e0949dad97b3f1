package app.decoder;

/**
 * A data parser that the link managers hold for their devices; PacketDecoder is the one in use.
 */
public interface ConnectConfig {
}
