/*
 * Queues responses and reports the largest content-length header value seen across them.
 * getContentLength folds each queued response's headers into a running maximum and removes each
 * response it processes.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzaqi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ResponseLengthTracker {
    public final ArrayList<zzaqi> responses = new ArrayList<>();
    /**
     * Starts at 0, so the result is 0 until some response has a header value that parses.
     */
    public long maxContentLength;

    public final long getContentLength() {
        Iterator<zzaqi> it = this.responses.iterator();
        while (it.hasNext()) {
            Map<String, List<String>> headers = it.next().b();
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    try {
                        if ("content-length".equalsIgnoreCase(entry.getKey())) {
                            // Only the first value in the list is read; a non-numeric value or an
                            // empty list throws and is skipped by the empty catch.
                            long parseLong = Long.parseLong(entry.getValue().get(0));
                            this.maxContentLength = Math.max(this.maxContentLength, parseLong);
                        }
                    } catch (RuntimeException e) {
                    }
                }
                // Responses whose headers are null stay queued and are checked again on the next
                // call; the maximum is kept across calls.
                it.remove();
            }
        }
        return this.maxContentLength;
    }

    public final void addResponse(zzaqi response) {
        this.responses.add(response);
    }
}
