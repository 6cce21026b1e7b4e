package raldenia;

import app.protocol2.CommandType;
import app.protocol2.Frame;
import app.response.BaseResponse;
import app.util.ByteUtils;
import response.Response;

/**
 * Reply to a fleet data-table request (FLEET_DATA_PROTOCOL_CONTENT_SEND): a 2-byte status, then the
 * sub-command's reply (code, status, payload).
 */
public class FleetDataReply extends BaseResponse {

    private final short status;
    private final Response response;

    public FleetDataReply(short status, Response response, Frame origin) {
        super("FLEET_DATA_PROTOCOL_CONTENT_RESPONSE", origin, CommandType.FLEET_DATA_PROTOCOL_CONTENT_RESPONSE);
        this.status = status;
        this.response = response;
    }

    @Override
    public byte[] toBytes() {
        return ByteUtils.concat(ByteUtils.shortToBytes(status), response.getBytes());
    }
}
