/*
 * Represents the reply to a start, pause, resume or stop request and converts between
 * MachineCommand and the wire representation. toOpCode picks the opcode for an outgoing request.
 * The constructor stores the state number that WorkoutStateMap derived from the reply's opcode,
 * and getCommand turns it back into a MachineCommand.
 */
package ftms.packets;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;
import app.device.machine.FitnessMachineControl.MachineCommand;
import ftms.packets.PacketMappings.WorkoutStateMap;

public class WorkoutControlPacket extends ResponsePacket {
  /**
   * Holds a WorkoutStateMap number from 0 to 3, not an opcode; toString prints this number.
   */
  private final int command;

  /**
   * Constructor
   */
  public WorkoutControlPacket(int param, int cmd) {
    super(247, param);

    command = cmd;
  }

  public static byte toOpCode(@NonNull MachineCommand command) {
    switch (command) {
    case START:
      return OpCodes.START_WORKOUT;

    case PAUSE:
      return OpCodes.PAUSE_WORKOUT;

    case RESUME:
      return OpCodes.RESUME_WORKOUT;

    case STOP:
      return OpCodes.STOP_WORKOUT;

    // Unknown commands are logged and fall back to the start opcode, just as getCommand falls back
    // to START for an unknown state.
    default:
      PrefixLogger.logStatic(command);
      return OpCodes.START_WORKOUT;
    }
  }

  public @NonNull MachineCommand getCommand() {
    switch (command) {
    case WorkoutStateMap.START:
      return MachineCommand.START;

    case WorkoutStateMap.STOP:
      return MachineCommand.STOP;

    case WorkoutStateMap.PAUSE:
      return MachineCommand.PAUSE;

    case WorkoutStateMap.RESUME:
      return MachineCommand.RESUME;

    default:
      PrefixLogger.logStatic(command);
      return MachineCommand.START;
    }
  }

  @Override
  @NonNull
  public String toString() {
    return "GCCCPR_WorkoutControlPacket ["+command+"]";
  }
}
