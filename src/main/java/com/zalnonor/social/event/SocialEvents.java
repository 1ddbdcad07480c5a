/*
 * Groups the event types posted on the EventBus; only MessageEvent and TaskWallErrorEvent carry a
 * payload, and the rest signal by their type alone.
 */
package com.zalnonor.social.event;

public class SocialEvents {
    public static class SdkInitSuccessEvent {
    }

    public static class TaskWallDestroyEvent {
    }

    public static class MessageEvent {
        public String message;

        public MessageEvent(String message) {
            this.message = message;
        }
    }

    public static class TaskWallErrorEvent {
        public String error;

        public TaskWallErrorEvent(String error) {
            this.error = error;
        }
    }

    public static class TaskWallCloseEvent {
    }

    public static class TaskWallShowEvent {
    }
}
