package com.velvilix.bussewaoperator.model;

import java.util.List;

/**
 * A utilDataUrl answer: agents or routes of an operator, each an id and its name in detail.
 */
public class AgentRouteDTO {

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

    public static class DetailBean {
        private int id;
        private String detail;

        public int getId() {
            return id;
        }

        public String getDetail() {
            return detail;
        }
    }
}
