/*
 * Builds the URL for a REST call under BASEURL. The entity name forms the path, and the entity id
 * either fills a %s placeholder in that path or is appended as a segment. getQueryParams flattens
 * fields, paging, sort, filters, appended entities and raw params into query keys such as
 * filter[0][attribute]. Every call sends JSON Accept and Content-Type headers.
 */
package com.elvivia.app.api;

import com.peldelio.framework.api.FilterType;
import com.peldelio.framework.api.SortOrder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

public class APICall extends com.peldelio.framework.api.APICall {

    /**
     * Public and not final, so it can be reassigned; each call reads it when its URL is built.
     */
    public static String BASEURL = "https://www.media-portal.example/api/rest/v1";
    private List<String> fields = new ArrayList<>();
    /**
     * Values of zero or below leave the limit and page parameters out.
     */
    private long limit;
    private long page;
    private String sort;
    private SortOrder sortOrder;
    private List<Filter> filters = new ArrayList<>();
    private List<String> appendEntities;
    /**
     * Created on first getAppendParams; once created, it is sent as append_params even if nothing
     * was appended.
     */
    private APICallAppendParams appendParams;
    /**
     * Raw params; paging, sort, filter and append keys are put afterwards and override any raw key
     * with the same name.
     */
    private Map<String, String> params = new HashMap<>();

    public APICall(String method, String entity) {
        super(method, entity);
        getHeaders().add("Accept", "application/json");
        getHeaders().add("Content-Type", "application/json");
    }

    public APICall(String method) {
        this(method, null);
    }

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

    /**
     * Defaults to ascending order.
     */
    public void setSort(String sort) {
        setSort(sort, SortOrder.Asc);
    }

    public void addFilters(Filter... filters) {
        this.filters.addAll(Arrays.asList(filters));
    }

    public void addFilter(String key, FilterType type, String value) {
        addFilters(new Filter(key, type, value));
    }

    public void addFilter(String key, String value) {
        addFilters(new Filter(key, value));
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

    public void addParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    /**
     * String.valueOf turns null into the text null.
     */
    public void addParam(String key, Object value) {
        params.put(key, String.valueOf(value));
    }

    @Override
    protected HttpUrl getURL() {
        // For example, entity products/%s/reviews with id 7 gives BASEURL/products/7/reviews,
        // while entity products with id 7 gives BASEURL/products/7.
        String url = String.format("%s/%s", BASEURL, getEntity());
        if (getEntityID() != null) {
            // Uri substitution
            if (url.contains("%s")) {
                url = String.format(url, getEntityID());
            }
            else{
                url += String.format("/%s", getEntityID());
            }
        }

        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();

        for (Map.Entry<String, String> p : getQueryParams().entrySet()) {
            try {
                // Keys and values are form-encoded first and then added as already encoded, so
                // filter[0][eq] goes out with %5B and %5D, and spaces become +.
                builder.addEncodedQueryParameter(URLEncoder.encode(p.getKey(), "UTF-8"), URLEncoder.encode(p.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return builder.build();
    }

    @Override
    protected HashMap<String, String> getQueryParams() {
        // A fresh map is built on each call, so reading the params never changes the call.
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

        // Each filter at index i becomes two keys. For example, a Like filter on name with value
        // foo at index 0 gives filter[0][attribute]=name and filter[0][like]=foo.
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);

            String paramName = "eq";
            switch (filter.type) {
                case Equals:
                    paramName = "eq";
                    break;
                case Like:
                    paramName = "like";
                    break;
                case In:
                    paramName = "in";
                    break;
                case NotIn:
                    paramName = "nin";
                    break;
                case NotEquals:
                    paramName = "neq";
                    break;
                case Greater:
                    paramName = "gt";
                    break;
                case Less:
                    paramName = "lt";
                    break;
                case From:
                    paramName = "from";
                    break;
                case To:
                    paramName = "to";
                    break;
            }

            params.put(String.format("filter[%d][%s]", i, "attribute"), filter.name);
            params.put(String.format("filter[%d][%s]", i, paramName), filter.value);
        }

        if (appendEntities != null && !appendEntities.isEmpty()) {
            params.put("append", StringUtils.join(appendEntities, ","));
        }

        if (appendParams != null) {
            // The nested options go out as the JSON object string produced by
            // APICallAppendParams.toString.
            params.put("append_params", appendParams.toString());
        }

        return params;
    }
}
