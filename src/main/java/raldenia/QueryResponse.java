/*
 * Query reply bound to the originating frame; its body is whatever bytes the wrapped DataPacket
 * produces, so query must not be null when toBytes runs.
 */
package raldenia;

import app.packet.DataPacket;
import app.protocol2.CommandType;
import app.protocol2.Frame;
import app.response.BaseResponse;

/**
 * 查询响应
 */
public class QueryResponse extends BaseResponse {

    private final DataPacket query;

    public QueryResponse(DataPacket query, Frame origin) {
        super("QUERY_RESPONSE", origin, CommandType.QUERY_RESPONSE);
        this.query = query;
    }

    @Override
    public byte[] toBytes() {
        return query.toBytes();
    }
}
