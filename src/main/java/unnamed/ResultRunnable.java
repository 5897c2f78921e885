package unnamed;

import java.util.Map;

/** Delivers a reply map; kind 4 hands it to its ReplyWrapper. */
public final class ResultRunnable implements Runnable {
    private final int kind;
    private final ReplyWrapper reply;
    private final Map<String, Object> result;

    public ResultRunnable(int kind, ReplyWrapper reply, Map<String, Object> result) {
        this.kind = kind;
        this.reply = reply;
        this.result = result;
    }

    @Override
    public void run() {
        if (kind == 4) reply.invoke(result);
    }
}
