/*
 * Holds the options for entities appended to a call and renders them as a JSON object string,
 * which APICall sends as append_params. It has the same fields, paging, sort and raw params as
 * APICall, but no filters. It can nest another instance for entities appended to the appended
 * ones. getQueryParams gathers a flat key-value map, and toString wraps it as JSON, recursing into
 * the nested instance.
 */
package com.elvivia.app.api;

import com.peldelio.framework.api.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class APICallAppendParams {

    private List<String> fields = new ArrayList<>();
    private long limit;
    private long page;
    private String sort;
    private SortOrder sortOrder;
    private List<String> appendEntities;
    private APICallAppendParams appendParams;
    /**
     * Raw params; fields, paging and sort keys are put later and overwrite any raw key with the
     * same name.
     */
    private HashMap<String, String> params = new HashMap<>();

    public void addFields(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setPage(long page) {
        this.page = page;
    }

    public void setSort(String sort, SortOrder sortOrder) {
        this.sort = sort;
        this.sortOrder = sortOrder;
    }

    public void setSort(String sort) {
        setSort(sort, SortOrder.Asc);
    }

    public void addAppendEntities(String... entities) {
        if (appendEntities == null)
            appendEntities = new ArrayList<>();

        appendEntities.addAll(Arrays.asList(entities));
    }

    public APICallAppendParams getAppendParams() {
        if (appendParams == null)
            appendParams = new APICallAppendParams();

        return appendParams;
    }

    public void addParams(HashMap<String, String> params) {
        this.params.putAll(params);
    }

    public void addParam(String key, Object value) {
        params.put(key, String.valueOf(value));
    }

    protected HashMap<String, String> getQueryParams() {
        HashMap<String, String> params = new HashMap<>();

        params.putAll(this.params);

        // Query optimization
        if (!fields.isEmpty()) {
            params.put("fields", StringUtils.join(fields, ","));
        }

        // Paging

        if (limit > 0) {
            params.put("limit", String.valueOf(limit));
        }

        if (page > 0) {
            params.put("page", String.valueOf(page));
        }

        if (!StringUtils.isEmpty(sort)) {
            params.put("sort", sort);
            if (sortOrder != null) {
                switch (sortOrder) {
                    case Asc:
                        params.put("dir", "asc");
                        break;
                    case Desc:
                        params.put("dir", "desc");
                        break;
                }
            }
        }

        // Nested options are written only when this level also appends entities, unlike APICall,
        // which sends them whenever they exist.
        if (appendEntities != null && !appendEntities.isEmpty()) {
            params.put("append", StringUtils.join(appendEntities, ","));

            if (appendParams != null) {
                params.put("append_params", appendParams.toString());
            }
        }

        return params;
    }

    @Override
    public String toString() {

        // Key order follows HashMap iteration, so it isn't fixed; only values are JSON-escaped,
        // keys are written as they are.
        HashMap<String, String> params = getQueryParams();
        List<String> values = new ArrayList<>();

        // Nested objects are embedded unquoted, everything else as a JSON string
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Values wrapped in braces are embedded raw. All others are quoted as JSON strings,
            // for example {"limit":"5","append_params":{"sort":"name"}}.
            if (param.getValue() != null && param.getValue().startsWith("{") && param.getValue().endsWith("}")) {
                values.add(String.format("\"%s\":%s", param.getKey(), param.getValue()));
            } else {
                values.add(String.format("\"%s\":\"%s\"", param.getKey(), StringEscapeUtils.escapeJson(param.getValue())));
            }
        }

        return String.format("{%s}", StringUtils.join(values, ","));
    }
}
