/*
 * Public-field record of a reward post: creator identity and university, title, public and private
 * content, pictures, price, reply limit, deadline, time-to-live, view count, status, type and
 * submit, complete and abort times.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;
import java.util.List;

public class Reward {
    public List<String> pictures;

    public List<Replier> repliers;

    public String privateContent;

    public Date abortedTime;

    public int unit;

    public Date completedTime;

    public String content;

    public int rewardId;

    public long timeToLive;

    public String title;

    public String creatorId;

    public int priceInCent;

    public int maxReplier;

    public Date deadline;

    public int viewedCount;

    public String creatorUniversity;

    public String creatorName;

    public int status;

    public int type;

    public String creatorPortrait;

    public Date submittedTime;

    /**
     * Non-static inner class, so direct construction needs an enclosing Reward instance.
     */
    public class Replier {
        public String replierUniversityName;

        public String replierPortrait;

        public String replierName;

        public int replierId;
    }
}
