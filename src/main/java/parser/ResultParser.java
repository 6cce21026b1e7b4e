/*
 * Wraps each payload in a Request whose strict flag is fixed at construction.
 */
package parser;

import request.Request;

public class ResultParser extends AbstractParser<Request>{
    private boolean strict;

    public ResultParser(boolean strict){
        this.strict = strict;
    }

    @Override
    public Request parse(byte[] payload) {
        return new Request(payload, strict);
    }
}
