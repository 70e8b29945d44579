/*
 * Holds an operator's contacts: a status code, a message and a list of DetailBean entries. Each
 * entry has an id, a name, two mobile numbers, a role profile id and the ids of its routes. Every
 * member is a getter, so no code here sets a field.
 */
package com.velvilix.bussewaoperator.model;

import java.io.Serializable;
import java.util.List;

/**
 * The contacts (users) of an operator (opContactsUrl).
 */
public class UserListDTO {

    private int status;
    private String message;
    private List<DetailBean> detail;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<DetailBean> getDetail() {
        return detail;
    }

    /**
     * Serializable because it travels as the "userBean" extra.
     */
    public static class DetailBean implements Serializable {
        private int id;
        private String contact_name;
        private String mobile1;
        private String mobile2;
        private int roleProfileId;
        /**
         * Boxed Integers, so an element may be null. Unboxing such an element into an int throws.
         */
        private List<Integer> routeId;

        public int getId() {
            return id;
        }

        public String getContact_name() {
            return contact_name;
        }

        public String getMobile1() {
            return mobile1;
        }

        public String getMobile2() {
            return mobile2;
        }

        public int getRoleProfileId() {
            return roleProfileId;
        }

        public List<Integer> getRouteId() {
            return routeId;
        }
    }
}
