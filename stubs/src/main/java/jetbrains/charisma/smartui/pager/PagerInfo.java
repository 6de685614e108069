// Stands in for the host's pager state: the page an item offset falls on, the page count, and the
// window of page links to show around the current page.
package jetbrains.charisma.smartui.pager;

public class PagerInfo {
  private final int offset;
  private final int totalCount;
  private final int perPage;
  private final int visiblePages;

  public PagerInfo(Integer offset, int totalCount, int perPage, int visiblePages) {
    this.offset = offset == null ? 0 : offset;
    this.totalCount = totalCount;
    this.perPage = perPage;
    this.visiblePages = visiblePages;
  }

  public int getCurrentPage() {
    return offset / perPage;
  }

  public int getPageCount() {
    return (totalCount + perPage - 1) / perPage;
  }

  public int getFirstVisiblePage() {
    return Math.max(0, Math.min(getCurrentPage() - visiblePages / 2, getPageCount() - visiblePages));
  }

  public int getLastVisiblePage() {
    return Math.min(getPageCount(), getFirstVisiblePage() + visiblePages) - 1;
  }
}
