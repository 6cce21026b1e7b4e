/*
 * Result of parsing a frame: a command type, a result code, a sub-type, a payload, a frame id and
 * flags. All of them are set only by the constructor and read back through getters.
 */
package app.protocol;

import app.protocol2.TaskState;
import device.codes.PacketFormat;
import device.codes.UpgradeMode;

public class ParsedFrame {
   private TaskState commandType;
   private int flags;
   private int frameId;
   private byte[] payload;
   private UpgradeMode resultCode;
   private PacketFormat subType;

   public ParsedFrame(TaskState commandType, UpgradeMode resultCode, PacketFormat subType, byte[] payload, int frameId, int flags) {
      this.commandType = commandType;
      this.resultCode = resultCode;
      this.subType = subType;
      this.payload = payload;
      this.frameId = frameId;
      this.flags = flags;
   }

   public int getFlags() {
      return this.flags;
   }

   public int getFrameId() {
      return this.frameId;
   }

   public UpgradeMode getResultCode() {
      return this.resultCode;
   }

   public TaskState getCommandType() {
      return this.commandType;
   }

   public PacketFormat getSubType() {
      return this.subType;
   }

   public byte[] getPayload() {
      return this.payload;
   }

   /**
    * Valid when neither the command type nor the result code is Unknown. The sub-type, payload, id
    * and flags are not checked, so a frame with a null payload can still pass.
    */
   public boolean isValid() {
      boolean valid;
      if(this.commandType != TaskState.Unknown && this.resultCode != UpgradeMode.Unknown) {
         valid = true;
      } else {
         valid = false;
      }

      return valid;
   }
}
