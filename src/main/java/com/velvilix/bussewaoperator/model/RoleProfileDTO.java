package com.velvilix.bussewaoperator.model;

import java.io.Serializable;
import java.util.List;

/**
 * The role profiles of an operator (bsopRoleProfileUrl).
 */
public class RoleProfileDTO {

    private int status;
    private List<DetailBean> detail;

    public int getStatus() {
        return status;
    }

    public List<DetailBean> getDetail() {
        return detail;
    }

    /**
     * Serializable because it travels as the "roleBean" extra.
     */
    public static class DetailBean implements Serializable {
        private int id;
        private String name;
        /**
         * The profile's role codes, comma-separated, e.g. "1,4,7".
         */
        private String role;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getRole() {
            return role;
        }
    }
}
