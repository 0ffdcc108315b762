package cn.normevik.kinglex.util.webview;

import java.util.LinkedList;

/**
 * The pages visited across all tabs, newest last, each with the tab that shows it. Going to a
 * tab's default page that is already in the history takes the history back to that point.
 */
public class HistoryStack {

	private final String[] defaultPages;
	private final LinkedList<UrlWithIndex> stack = new LinkedList<UrlWithIndex>();

	/**
	 * @param defaultPages the tabs' default pages without the host, in tab order
	 */
	public HistoryStack(String[] defaultPages) {
		this.defaultPages = defaultPages;
	}

	/**
	 * Records that tab index shows url; the page already on top is not recorded twice.
	 */
	public void go(int index, String url) {
		// Matched by substring, so the first page in defaultPages that url contains wins. For
		// example, with {"/home", "/home/list"}, ".../home/list" matches "/home".
		String page = defaultPageOf(url);
		// A default page cuts the history at its oldest occurrence and is then re-added. Only
		// other pages skip a repeat of the top entry.
		if (page != null) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).getUrl().contains(page)) {
					stack.subList(i, stack.size()).clear();
					break;
				}
			}
		} else if (!stack.isEmpty() && stack.getLast().getIndex() == index && stack.getLast().getUrl().equals(url)) {
			return;
		}
		stack.addLast(new UrlWithIndex(index, url));
	}

	/**
	 * Drops the current page and returns the one before it; with no page before it the current
	 * page is kept and returned.
	 */
	public UrlWithIndex goBack() {
		if (stack.size() > 1) {
			stack.removeLast();
		}
		// Returns null when the history is empty.
		return stack.peekLast();
	}

	public boolean canGoback() {
		return stack.size() > 1;
	}

	/**
	 * @return the url that back leads to, or null if there is none
	 */
	public String getLastPage() {
		// The second newest entry. For example, [A, B, C] gives B.
		return canGoback() ? stack.get(stack.size() - 2).getUrl() : null;
	}

	public int size() {
		return stack.size();
	}

	private String defaultPageOf(String url) {
		for (String page : defaultPages) {
			if (url.contains(page)) {
				return page;
			}
		}
		return null;
	}

	public static class UrlWithIndex {

		private final int index;
		private final String url;

		public UrlWithIndex(int index, String url) {
			this.index = index;
			this.url = url;
		}

		public int getIndex() {
			return index;
		}

		public String getUrl() {
			return url;
		}
	}

}
