/*
 * Holds one notification's title, type, send date and image as plain strings, with no nested
 * types, lists or checks.
 */
package com.velvilix.bussewaoperator.model;

public class NotificationDTO {

        private String title;
        private String type;
        /**
         * A String rather than a date type, so no parsing happens here; the accessors keep the
         * underscore, as getSend_date and setSend_date.
         */
        private String send_date;
        private String image;

        public String getImage() {
            return image;
        }

        public String getSend_date() {
            return send_date;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setSend_date(String send_date) {
            this.send_date = send_date;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }
}
