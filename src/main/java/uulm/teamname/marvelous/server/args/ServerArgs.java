package uulm.teamname.marvelous.server.args;

import com.beust.jcommander.Parameter;

import java.io.File;

/**
 * JCommander fills these fields from the command line. A missing required config file makes parse
 * throw ParameterException, and main exits with status 1. A help=true option skips the required
 * checks.
 */
public class ServerArgs {
  @Parameter(names = {"-h", "--help", "-?", "--?", "-H"}, help = true)
  private boolean help;
  /**
   * Default 3 (info). Values outside 0..5 are accepted here and treated as info by
   * Server.setLogLevel.
   */
  @Parameter(names = {"-l", "--log-level"},
      description =
          "Log Level: 0 = None, 1 = Error, 2 = Warning, 3 = Info, 4 = Debug, 5 "
              + "= Trace")
  private Integer logLevel = 3;
  /**
   * When set, Server uses level 5 and ignores --log-level.
   */
  @Parameter(names = {"-v", "--verbose"},
      description = "Enables all log messages")
  private boolean verbose = false;

  /**
   * Defaults to 1218 when not given.
   */
  @Parameter(names = {"--port", "-p"},
      description = "Port the server listens at")
  private int port = 1218;

  @Parameter(names = {"--conf-match", "-m", "--match-config"}, required = true)
  private File matchConfigFile;
  @Parameter(names = {"--conf-chars", "-c", "--character-config"},
      required = true)
  private File characterConfigFile;
  @Parameter(names = {"--conf-scenario", "-s", "--scenario-config"},
      required = true)
  private File scenarioConfigFile;

  /**
   * Also forces trace logging; Server exits after the three files load.
   */
  @Parameter(names = {"-C", "--check-conf", "--check-config"},
      description = "Validates the given config files and exits")
  private boolean checkConfig = false;

  @Parameter(names = {"--replay", "-r"},
      description = "Path for replay files to be saved at")
  private String folderPath;

  /**
   * Defaults to 8; Server stores it for getMaxLobbies.
   */
  @Parameter(names = {"--max-lobbies", "-L", "--team25-max-lobbies"},
      description = "Maximum amount of lobbies that can be created")
  private int maxLobbies = 8;

  /**
   * Gets flag to display help.
   * 
   * @return true if help shall be displayed, false if not
   */
  public boolean isHelp() {
    return help;
  }

  /**
   * Gets the log level. 0 = None, 1 = Error, 2 = Warning, 3 = Info (default), 4
   * = Debug, 5 = Trace
   * 
   * @return log level
   */
  public Integer getLogLevel() {
    return logLevel;
  }

  /**
   * Gets the flag whether all log messages shall be enabled.
   * 
   * @return true for all log messages, false for the configured log level
   */
  public boolean isVerbose() {
    return verbose;
  }

  /**
   * Gets the port number the server shall listen to.
   * 
   * @return server port
   */
  public int getPort() {
    return port;
  }

  /**
   * Gets match config file.
   * 
   * @return file of type File
   */
  public File getMatchConfigFile() {
    return matchConfigFile;
  }

  /**
   * Gets character config file.
   * 
   * @return file of type File
   */
  public File getCharacterConfigFile() {
    return characterConfigFile;
  }

  /**
   * Gets scenario config file.
   * 
   * @return file of type File
   */
  public File getScenarioConfigFile() {
    return scenarioConfigFile;
  }

  /**
   * Gets the flag whether the config files shall only be checked.
   * 
   * @return true if config files shall be checked without running the server,
   *         false otherwise
   */
  public boolean isCheckConfig() {
    return checkConfig;
  }

  /**
   * Gets the path for replay files.
   * 
   * @return path
   */
  public String getFolderPath() {
    return folderPath;
  }

  /**
   * Gets the maximum amount of lobbies that can be created.
   * 
   * @return maximum number of lobbies
   */
  public int getMaxLobbies() {
    return maxLobbies;
  }

  @Override
  public String toString() {
    return "ServerArgs{" + "help=" + help + ", logLevel=" + logLevel
        + ", verbose=" + verbose + ", port=" + port + ", matchConfigFile="
        + matchConfigFile + ", characterConfigFile=" + characterConfigFile
        + ", scenarioConfigFile=" + scenarioConfigFile + ", checkConfig="
        + checkConfig + ", folderPath='" + folderPath + '\'' + '}';
  }
}
