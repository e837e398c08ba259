package commands;

/**
 * The printer's response parsers, as the network port names them (util.InitCommands).
 */
public final class InitCommands extends util.InitCommands {
}
