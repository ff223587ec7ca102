package za.co.pelbeto.dashboards;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

/**
 * Starts a dashboard process for a monitor and keeps track of it under the monitor number.
 */
@Log4j2
public class CreateProcessAsUser {

  /**
   * The running dashboard processes, by monitor number.
   */
  public static final Map<Integer, Process> monitorProcesses = new ConcurrentHashMap<>();

  /**
   * Starts the command with its arguments, its output going to this process's own.
   *
   * @param monitorNumber The monitor that the process is tracked under.
   * @param command The program to start.
   * @param workingDirectory The directory to start it in, or null for the current one.
   * @param arguments The program's arguments.
   * @throws IOException If the program cannot be started.
   */
  public CreateProcessAsUser(int monitorNumber, String command, String workingDirectory, String... arguments)
    throws IOException {
    // The command comes first, then the arguments in order. List.of throws NullPointerException on
    // a null argument.
    List<String> commandLine = new ArrayList<>(List.of(command));
    commandLine.addAll(List.of(arguments));
    ProcessBuilder builder = new ProcessBuilder(commandLine).inheritIO();
    if (workingDirectory != null) {
      builder.directory(new File(workingDirectory));
    }
    log.trace("Starting process for monitor {}: {}", monitorNumber, commandLine);
    // A second start for the same monitor number replaces the map entry. The earlier process keeps
    // running but is no longer tracked.
    monitorProcesses.put(monitorNumber, builder.start());
  }
}
