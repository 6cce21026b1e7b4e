/*
 * Builds one SEND_DATA packet that carries a chunk of data, prefixed with its sequence number.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;
import app.util.ByteUtils;

public class SendDataChunkCommand extends Command {

    private int currentPackageSeq;

    private byte[] packageData;

    public SendDataChunkCommand(int currentPackageSeq, int commandNum, byte[] packageData) {
        super(commandNum, BurnCommand.SEND_DATA);
        this.currentPackageSeq = currentPackageSeq;
        this.packageData = packageData;
    }

    @Override
    public byte[] getPayload() {
        // The sequence bytes come from ByteUtils.intToBytes and go before the chunk, so the
        // payload length is that prefix plus packageData.length.
        byte[] packageSeq = ByteUtils.intToBytes(currentPackageSeq);
        return ByteUtils.concat(packageSeq, packageData);
    }
}
