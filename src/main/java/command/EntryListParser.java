/*
 * Parses a create-database body: a 23-byte header of 15-byte table name, 4-byte save count limit,
 * 3-byte collect interval and 1-byte save type, then repeated 26-byte data source records.
 */
package command;

import app.protocol.CreateDatabaseCommandBody;
import app.protocol.DataSource;
import app.util.ByteUtils;
import parser.AbstractParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntryListParser extends AbstractParser<CreateDatabaseCommandBody> {

    @Override
    public CreateDatabaseCommandBody parse(byte[] bytes) {
        // Bodies shorter than the header are rejected; exactly 23 bytes give an empty data source
        // list.
        if (bytes == null || bytes.length < 23) {
            throw new IllegalArgumentException("command body too short");
        }
        byte[] tableNameBytes = Arrays.copyOfRange(bytes, 0, 15);
        byte[] saveMaxCountBytes = Arrays.copyOfRange(bytes, 15, 19);
        byte[] collectCountBytes = Arrays.copyOfRange(bytes, 19, 22);
        CreateDatabaseCommandBody commandBody = new CreateDatabaseCommandBody();
        // Names are decoded with the platform default charset and keep any padding bytes.
        commandBody.setTableName(new String(tableNameBytes));
        commandBody.setSaveCountMax(ByteUtils.bytesToInt(saveMaxCountBytes));
        commandBody.setCollectInterval(ByteUtils.bytesToInt(collectCountBytes));
        commandBody.setSaveType(bytes[22]);
        int startIndex = 23;
        List<DataSource> dataSources = new ArrayList<>();
        // Each record is a 20-byte field name, 3-byte device id, 2-byte address and 1-byte count.
        // A leftover shorter than 26 bytes is ignored: an 80-byte body parses 23 + 2×26 = 75 bytes
        // and drops 5.
        while (startIndex + 26 <= bytes.length) {
            DataSource dataSource = new DataSource();
            byte[] tableFiledBytes = Arrays.copyOfRange(bytes, startIndex, startIndex + 20);
            byte[] deviceIdBytes = Arrays.copyOfRange(bytes, startIndex + 20, startIndex + 23);
            byte[] addrBytes = Arrays.copyOfRange(bytes, startIndex + 23, startIndex + 25);
            byte count = bytes[startIndex + 25];
            dataSource.setTableField(new String(tableFiledBytes));
            dataSource.setDevId(ByteUtils.bytesToInt(deviceIdBytes));
            dataSource.setAddr(ByteUtils.bytesToShort(addrBytes));
            dataSource.setCount(count);
            dataSources.add(dataSource);
            startIndex += 26;
        }
        commandBody.setDataSourceList(dataSources);
        return commandBody;
    }
}
