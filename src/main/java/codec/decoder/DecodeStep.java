package codec.decoder;

/**
 * What one run in a mode gave: done, with the segment, when FNC1 ended it; else not done and no
 * segment.
 */
final class DecodeStep {
   private final SegmentResult result;
   private final boolean done;

   DecodeStep() {
      this(null, false);
   }

   DecodeStep(SegmentResult result, boolean done) {
      this.result = result;
      this.done = done;
   }

   boolean isDone() {
      return this.done;
   }

   SegmentResult getResult() {
      return this.result;
   }
}
