/*
 * Holds the paging state of one request. The constructor takes the current page and page size from
 * a session map when a cache key names one, otherwise from request parameters, clamps both to at
 * least 1, reads a row count carried in the rowCount parameter, and stores the pager as a request
 * attribute under KEY, where PagerTag finds it. pageCount, currentRowCount and rowCountSql start
 * unset and are only filled through setters.
 */
package cn.com.telsadex.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Pager.
 */
public final class Pager
{
    /**
     * KEY.
     */
    public static final String KEY = "pager";
    /**
     * PARAM_PAGE.
     */
    public static final String PARAM_PAGE = "currentPage";
    /**
     * PARAM_PAGE_SIZE.
     */
    public static final String PARAM_PAGE_SIZE = "pageSize";
    /**
     * 默认页面大小.
     */
    public static final int DEFAULT_PAGE_SIZE = 10;
    /**
     * 当前页.
     */
    private int currentPage;
    /**
     * 页面大小.
     */
    private int pageSize;
    /**
     * 总记录数.
     */
    private int rowCount;
    /**
     * 总页数.
     */
    private int pageCount;
    /**
     * 当前页实际记录数.
     */
    private int currentRowCount;
    /**
     * 总记录数是否设置.
     */
    private boolean isRowCountSeted = false;
    /**
     * 总记录数Sql.
     */
    private String rowCountSql;

    public void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setRowCount(int rowCount)
    {
        this.rowCount = rowCount;
        // Any call marks the count as supplied, even a count of 0.
        this.isRowCountSeted = true;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * Stored as given; nothing here derives it from rowCount and pageSize.
     */
    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public int getCurrentRowCount()
    {
        return currentRowCount;
    }

    public void setCurrentRowCount(int currentRowCount)
    {
        this.currentRowCount = currentRowCount;
    }

    public boolean isRowCountSeted()
    {
        return isRowCountSeted;
    }

    /**
     * 取rowCountSql.
     * 
     * @return rowCountSql
     */
    public String getRowCountSql()
    {
        return rowCountSql;
    }

    /**
     * 设置rowCountSql.
     * 
     * @param rowCountSql rowCountSql
     */
    public void setRowCountSql(String rowCountSql)
    {
        this.rowCountSql = rowCountSql;
    }

    /**
     * @param request request
     * @see javax.servlet.http.HttpServletRequest#setAttribute(String, Object)
     */
    public Pager(HttpServletRequest request)
    {
        // No session cache, and the default page size.
        this(request, null, DEFAULT_PAGE_SIZE);
    }

    /**
     * @param request request
     * @param cacheKey 缓存key
     */
    public Pager(HttpServletRequest request, String cacheKey)
    {
        this(request, cacheKey, DEFAULT_PAGE_SIZE);
    }

    /**
     * @param request request
     * @param cacheKey 缓存key
     * @param defaultPageSize 默认页面大小
     */
    @SuppressWarnings("unchecked")
    public Pager(HttpServletRequest request, String cacheKey, int defaultPageSize)
    {
        // 优先从Session中取值
        Map<String, String> cache = null;
        // With a cache key but no session map under it, values come from the request; with a map,
        // the request's page and size parameters are ignored.
        if (cacheKey != null)
        {
            cache = (Map<String, String>) request.getSession().getAttribute(
                    cacheKey);
        }
        String currentPageStr = null;
        String pageSizeStr = null;
        if (cache != null)
        {
            currentPageStr = cache.get(PARAM_PAGE);
            pageSizeStr = cache.get(PARAM_PAGE_SIZE);
        }
        else
        {
            currentPageStr = request.getParameter(PARAM_PAGE);
            pageSizeStr = request.getParameter(PARAM_PAGE_SIZE);
        }
        // Utility.stringToInt is given 1 and defaultPageSize as the fallbacks for each string.
        currentPage = Utility.stringToInt(currentPageStr, 1);
        pageSize = Utility.stringToInt(pageSizeStr, defaultPageSize);
        // Out-of-range values are clamped: page 0 or -3 becomes 1, and a size below 1 becomes
        // DEFAULT_PAGE_SIZE, 10, even when defaultPageSize is, say, 20.
        if (currentPage < 1)
        {
            currentPage = 1;
        }
        if (pageSize < 1)
        {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        // rowCount is the hidden field PagerTag writes, so later pages of a listing carry the
        // known total; a non-numeric value throws NumberFormatException from parseInt.
        String rowCountStr = request.getParameter("rowCount");
        if (!Utility.empty(rowCountStr))
        {
            rowCount = Integer.parseInt(rowCountStr);
            isRowCountSeted = true;
        }
        // Construction itself publishes the pager; the tag reads it from request scope under this
        // key.
        request.setAttribute(KEY, this);
    }

    /**
     * 是否有下一页.
     * 
     * @return 是否有下一页
     */
    public boolean isNextPageAvailable()
    {
        // pageCount stays 0 until setPageCount is called, so before that this is false.
        return currentPage < pageCount;
    }

    /**
     * 是否有上一页.
     * 
     * @return 是否有上一页
     */
    public boolean isPreviousPageAvailable()
    {
        return currentPage > 1;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "Pager [currentPage=" + currentPage + ", pageSize=" + pageSize
                + ", rowCount=" + rowCount + ", pageCount=" + pageCount
                + ", currentRowCount=" + currentRowCount + ", isRowCountSeted="
                + isRowCountSeted + ", rowCountSql=" + rowCountSql + "]";
    }
}
