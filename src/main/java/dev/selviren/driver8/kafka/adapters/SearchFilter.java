package dev.selviren.driver8.kafka.adapters;

/**
 * What a read keeps of a topic: -1 (0 for tailOffsets) means no limit on that criterion.
 */
public class SearchFilter {

    // how far in the future (ms) a message timestamp may lie when no end date is given
    public static final long MAX_ALLOWED_FUTURE = 60 * 60 * 1000;

    public String topic;
    public int partition = -1;
    public long offset = -1;
    public long tailOffsets = 0;
    public long dateStart = -1;
    public long dateEnd = -1;
    public int maxCount = Integer.MAX_VALUE;
}
