/*
 * Parses a field list body: a 24-byte header of 15-byte table name, 4-byte save count limit,
 * 4-byte collect interval and 1-byte save type, then fixed 20-byte field names.
 */
package command;

import app.protocol.FieldListCommandBody;
import app.util.ByteUtils;
import parser.AbstractParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringListParser extends AbstractParser<FieldListCommandBody> {
    @Override
    public FieldListCommandBody parse(byte[] bytes) {
        if (bytes == null || bytes.length < 24) {
            throw new IllegalArgumentException("command body too short");
        }
        byte[] tableNameBytes = Arrays.copyOfRange(bytes, 0, 15);
        byte[] saveMaxCountBytes = Arrays.copyOfRange(bytes, 15, 19);
        byte[] collectCountBytes = Arrays.copyOfRange(bytes, 19, 23);
        byte saveType = bytes[23];
        FieldListCommandBody commandBody = new FieldListCommandBody();
        commandBody.setTableName(new String(tableNameBytes));
        commandBody.setSaveCountMax(ByteUtils.bytesToInt(saveMaxCountBytes));
        commandBody.setCollectInterval(ByteUtils.bytesToInt(collectCountBytes));
        commandBody.setSaveType(saveType);
        int startIndex = 24;
        List<String> fields = new ArrayList<>();
        // Only whole 20-byte slots are read: a 69-byte body leaves 45 bytes, giving two names and
        // ignoring 5. Names use the platform default charset, padding included.
        while (startIndex + 20 <= bytes.length) {
            byte[] tmp = Arrays.copyOfRange(bytes, startIndex, startIndex + 20);
            fields.add(new String(tmp));
            startIndex += 20;
        }
        commandBody.setFieldNames(fields);
        return commandBody;
    }
}
