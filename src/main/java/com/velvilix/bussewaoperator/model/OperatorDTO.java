/*
 * Holds a status, an errorSubCode, a message, a user string and a list of OperatorsBean entries.
 * Each entry has an id, name, admin and smsAuthorization flags, and a list of integer roles. Both
 * the outer class and the nested bean implement Serializable, so an instance can pass through Java
 * serialization as a whole.
 */
package com.velvilix.bussewaoperator.model;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure; adding, removing
 * or retyping members changes it, and previously serialized instances then fail to deserialize.
 */
public class OperatorDTO implements Serializable {

    /**
     * errorSubCode and status are primitive ints that read 0 when never set.
     */
    private int errorSubCode;
    private String message;
    private int status;
    private String user;
    private List<OperatorsBean> operators;

    public int getErrorSubCode() {
        return errorSubCode;
    }

    public String getMessage() {
        return message;
    }

    public List<OperatorsBean> getOperators() {
        return operators;
    }

    public int getStatus() {
        return status;
    }

    public String getUser() {
        return user;
    }

    public void setErrorSubCode(int errorSubCode) {
        this.errorSubCode = errorSubCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOperators(List<OperatorsBean> operators) {
        this.operators = operators;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Must stay Serializable because the outer object's operators list holds these entries; a
     * non-serializable element makes Java serialization throw NotSerializableException, and the
     * List objects placed in operators and role must themselves be serializable implementations.
     */
    public static class OperatorsBean implements Serializable{

        /**
         * Both flags are primitive booleans that default to false when not set.
         */
        private boolean admin;
        private int id;
        private String name;
        private boolean smsAuthorization;
        private List<Integer> role;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<Integer> getRole() {
            return role;
        }

        public boolean isAdmin() {
            return admin;
        }

        public boolean isSmsAuthorization() {
            return smsAuthorization;
        }

        public void setAdmin(boolean admin) {
            this.admin = admin;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRole(List<Integer> role) {
            this.role = role;
        }

        public void setSmsAuthorization(boolean smsAuthorization) {
            this.smsAuthorization = smsAuthorization;
        }
    }
}
