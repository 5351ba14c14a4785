// Stand-in for the UserVoice help-center SDK's settings, which no registry serves.
package com.uservoice.uservoicesdk;

public class Config {
    String site;
    int forumId;
    int topicId;

    public Config(String site) {
        this.site = site;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }
}
