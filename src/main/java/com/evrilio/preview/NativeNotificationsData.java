/*
 * Validates JSON notification payloads into immutable Java values and turns them into localized
 * display text. Page.parse checks the response flag and the size limit, then builds one Row per
 * entry. It then cross-checks unread counts, cursor tokens and announcement rows. A Row validates
 * its type-specific identifiers and derives its group, and announcement rows wrap a nested
 * Announcement. Any field that fails a check throws JSONException, so a caller gets either a fully
 * validated value or none. State parses saved scroll and focus restoration data, and
 * acknowledgements checks read receipts against ids the caller already loaded.
 */
package com.evrilio.preview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeNotificationsData {
	/**
	 * Event ids are 1 to 120 characters from letters, digits and the marks : . _ -, the same set
	 * and length that notice: focus values accept.
	 */
	static boolean eventId(String id) { return id != null && id.matches("[A-Za-z0-9:._-]{1,120}"); }
	static boolean announcementId(String id) { return id != null && id.matches("announcement-[1-9][0-9]{0,15}"); }
	static boolean group(String value) {
		return value != null && value.matches("all|activity|support|chat|system");
	}
	/**
	 * The leading empty alternative accepts an empty focus; group: values reuse the group names
	 * and notice: values reuse the eventId character set.
	 */
	static boolean validFocus(String value) {
		return value != null && value.matches("|back|retry|sign-in|read-all|more|group:(?:all|activity|support|chat|system)|notice:[A-Za-z0-9:._-]{1,120}");
	}
	/**
	 * Reads a bilingual object; index 0 holds zh and index 1 holds en, which is the order that
	 * title() and detail() read with zh ? 0 : 1. Whitespace-only text in either language is
	 * rejected.
	 */
	static String[] pair(JSONObject o, int max) throws JSONException {
		String zh = text(o, "zh", max), en = text(o, "en", max);
		if (zh.trim().isEmpty() || en.trim().isEmpty()) throw new JSONException("Invalid bilingual notice");
		return new String[] { zh, en };
	}
	/**
	 * isNull is true both for a missing key and for JSON null, so either yields an empty string
	 * rather than an exception.
	 */
	static String optional(JSONObject o, String key, int max) throws JSONException {
		return o.isNull(key) ? "" : text(o, key, max);
	}
	/**
	 * get throws when the key is missing; the value must be an actual string (numbers are not
	 * coerced), at most max chars long, with no NUL character.
	 */
	static String text(JSONObject o, String key, int max) throws JSONException {
		Object value = o.get(key);
		if (!(value instanceof String) || ((String) value).length() > max || ((String) value).indexOf(0) >= 0)
			throw new JSONException("Invalid " + key);
		return (String) value;
	}
	/**
	 * Accepts only whole, non-negative numbers up to 2^53 - 1, the largest integer a double holds
	 * exactly. For 1.5, longValue gives 1 and 1.0 != 1.5 rejects it; for -3 the sign check rejects
	 * it.
	 */
	static long integer(Object value) throws JSONException {
		if (!(value instanceof Number)) throw new JSONException("Expected integer");
		Number number = (Number) value;
		long result = number.longValue();
		if ((double) result != number.doubleValue() || result < 0 || result > 9007199254740991L)
			throw new JSONException("Invalid integer");
		return result;
	}
	static void response(JSONObject o) throws JSONException {
		// Only a boolean true passes; a string "true", the number 1 or a missing key all fail.
		if (!Boolean.TRUE.equals(o.opt("ok"))) throw new JSONException("Invalid response");
	}
	static String token(JSONObject o, String key) throws JSONException {
		String value = text(o, key, 2048);
		// text caps the length at 2048 first; the pattern then also requires at least 39
		// characters from letters, digits, underscore and hyphen.
		if (!value.matches("[A-Za-z0-9_-]{39,2048}")) throw new JSONException("Invalid snapshot token");
		return value;
	}

	/**
	 * Every acknowledged id must be a string already in loaded and may appear only once. One bad
	 * entry rejects the whole list rather than being skipped, and an empty array gives an empty
	 * set.
	 */
	static Set<String> acknowledgements(JSONObject payload, Set<String> loaded) throws JSONException {
		JSONArray ids = payload.getJSONArray("acknowledgedIds");
		Set<String> result = new HashSet<>();
		for (int i = 0; i < ids.length(); i++) {
			Object value = ids.get(i);
			if (!(value instanceof String) || !loaded.contains(value) || !result.add((String) value))
				throw new JSONException("Invalid read acknowledgement");
		}
		return result;
	}

	/**
	 * Immutable announcement; title and detail are {zh, en} pairs from pair(), and at is the
	 * publishedAt integer.
	 */
	static final class Announcement {
		final String id;
		final String[] title;
		final String[] detail;
		final long at;

		Announcement(JSONObject o) throws JSONException {
			// The 29-character cap equals the longest id that announcementId allows: 13 characters
			// of prefix plus 16 digits.
			id = text(o, "id", 29);
			title = pair(o.getJSONObject("title"), 80);
			detail = pair(o.getJSONObject("detail"), 500);
			at = integer(o.get("publishedAt"));
			if (!announcementId(id)) throw new JSONException("Invalid announcement");
		}

		static Announcement parse(JSONObject o) throws JSONException {
			response(o);
			// The announcement key must be present; JSON null means there is no announcement and
			// returns null.
			return o.get("announcement") == JSONObject.NULL ? null : new Announcement(o.getJSONObject("announcement"));
		}

		/**
		 * Compares by value over id, time and both languages of title and detail.
		 */
		boolean same(Announcement other) {
			return other != null && id.equals(other.id) && at == other.at
				&& title[0].equals(other.title[0]) && title[1].equals(other.title[1])
				&& detail[0].equals(other.detail[0]) && detail[1].equals(other.detail[1]);
		}
	}

	/**
	 * One validated notification. Only the optional fields that matter to its type hold values;
	 * the rest are empty strings, so the equals calls on them never see null.
	 */
	static final class Row {
		final String pageBefore;
		final String id;
		final String type;
		final String target;
		final String application;
		final String order;
		final String status;
		final String decision;
		final String level;
		final String group;
		final String listingTitle;
		final boolean read;
		final long at;
		final Announcement announcement;

		Row(JSONObject o, String before) throws JSONException {
			// Stores the pageBefore value passed to Page.parse, or an empty string when none was
			// given.
			pageBefore = before == null ? "" : before;
			id = text(o, "id", 120);
			type = text(o, "type", 25);
			Object readValue = o.get("read");
			// read must be a JSON boolean; it is checked before any type branch, so every accepted
			// row has a definite read flag.
			if (!eventId(id) || !(readValue instanceof Boolean)) throw new JSONException("Invalid notice identity");
			read = (Boolean) readValue;
			target = optional(o, "targetId", 29);
			application = optional(o, "applicationId", 23);
			order = optional(o, "orderId", 22);
			status = optional(o, "status", 20);
			decision = optional(o, "decision", 10);
			level = optional(o, "level", 8);
			// Only listing rows carry a title, and for them it is required.
			listingTitle = type.equals("listing") ? text(o, "title", 40) : "";
			if (type.equals("chat")) {
				// Chat rows must have exactly four keys, so they cannot carry a time or extra
				// fields, and the id must be chat: followed by the target. They get at = -1, which
				// when() never formats because chat returns an empty string first.
				if (o.length() != 4 || !target.matches("CHT-[A-F0-9]{18}") || !id.equals("chat:" + target))
					throw new JSONException("Invalid anonymous notice");
				group = "chat";
				at = -1;
				announcement = null;
				return;
			}
			// Every non-chat row needs an at integer. It is read before the type branches so that
			// announcement rows can pass it on as publishedAt.
			at = integer(o.get("at"));
			String computedGroup;
			Announcement localAnnouncement = null;
			if (type.equals("announcement")) {
				// Rebuilds the announcement shape from the flat row so that the Announcement
				// constructor applies its own id pattern and bilingual checks; publishedAt is the
				// row's at.
				JSONObject nested = new JSONObject()
					.put("id", id)
					.put("title", o.getJSONObject("title"))
					.put("detail", o.getJSONObject("detail"))
					.put("publishedAt", at);
				localAnnouncement = new Announcement(nested);
				computedGroup = "system";
				if (!target.equals(id)) throw new JSONException("Wrong announcement target");
			} else if (type.equals("listing")) {
				computedGroup = "activity";
				// Each branch validates target and status first. Because || short-circuits, a
				// value is spliced into the id pattern only after it has matched a pattern of
				// letters, digits and hyphens, so it adds no regex metacharacters. For example,
				// target post-1234567890123 with decision approve needs an id like
				// listing:post-1234567890123:7:approve.
				if (!target.matches("post-[0-9]{13}") || !decision.matches("approve|return|delist") || !id.matches("listing:" + target + ":[1-9][0-9]{0,15}:" + decision)) throw new JSONException("Invalid listing notice");
			} else if (type.equals("order")) {
				computedGroup = "activity";
				// Unlike the other sequence suffixes, an order id allows a sequence of zero,
				// because the pattern is [0-9]{1,16}.
				if (!target.matches("ORD-[A-F0-9]{18}") || !status.matches("created|cancelled|evidence-submitted|evidence-checked|evidence-returned|payment-confirmed|payment-reviewed|intake-submitted|delivered|completed|reviewed") || !id.matches("order:" + target + ":" + status + ":[0-9]{1,16}")) throw new JSONException("Invalid order notice");
			} else if (type.equals("provider")) {
				computedGroup = "activity";
				// Provider rows are keyed by applicationId, not targetId, and their id has no
				// numeric suffix.
				if (!application.matches("PROV-[A-F0-9]{18}") || !status.matches("approved|rejected") || !level.matches("basic|advanced") || !id.equals("provider:" + application + ":" + status)) throw new JSONException("Invalid provider notice");
			} else if (type.equals("aftercare")) {
				computedGroup = "activity";
				if (!target.matches("ASC-[A-F0-9]{18}") || !order.matches("ORD-[A-F0-9]{18}") || !id.matches("aftercare:" + target + ":[1-9][0-9]{0,15}")) throw new JSONException("Invalid aftercare notice");
			} else if (type.equals("eligibility")) {
				computedGroup = "support";
				if (!target.matches("BQA-[A-F0-9]{18}") || !id.matches("eligibility:" + target + ":[1-9][0-9]{0,15}")) throw new JSONException("Invalid qualification notice");
			} else if (type.equals("support")) {
				computedGroup = "support";
				// The trailing sequence is optional for support ids, so both support:T:resolved
				// and support:T:resolved:3 pass.
				if (!target.matches("SUP-[A-F0-9]{18}") || !status.matches("reviewing|resolved") || !id.matches("support:" + target + ":" + status + "(?::[1-9][0-9]{0,15})?")) throw new JSONException("Invalid support notice");
			} else if (type.matches("report|translation-feedback|event-feedback")) {
				computedGroup = "support";
				// type has already matched one of three names, so the last choice here stands for
				// event-feedback.
				String prefix = type.equals("report") ? "RPT" : type.equals("translation-feedback") ? "TFB" : "EFB";
				if (!target.matches(prefix + "-[A-F0-9]{18}") || !status.matches("reviewing|resolved") || !id.matches(type + ":" + target + ":[1-9][0-9]{0,15}")) throw new JSONException("Invalid feedback notice");
			} else {
				// An unknown type is rejected, not skipped, which fails the whole page.
				throw new JSONException("Unknown notification");
			}
			group = computedGroup;
			announcement = localAnnouncement;
		}

		/**
		 * Builds a row from a standalone announcement. The row is marked read and every other
		 * optional field is empty.
		 */
		Row(Announcement source) {
			pageBefore = "";
			id = source.id;
			type = "announcement";
			target = source.id;
			application = order = status = decision = level = listingTitle = "";
			group = "system";
			read = true;
			at = source.at;
			announcement = source;
		}

		private Row(Row source, boolean markRead) {
			pageBefore = source.pageBefore;
			id = source.id;
			type = source.type;
			target = source.target;
			application = source.application;
			order = source.order;
			status = source.status;
			decision = source.decision;
			level = source.level;
			group = source.group;
			listingTitle = source.listingTitle;
			at = source.at;
			announcement = source.announcement;
			read = markRead;
		}

		/**
		 * Rows are immutable: when the row is already read this returns the same instance,
		 * otherwise a copy with only read changed.
		 */
		Row marked() { return read ? this : new Row(this, true); }

		/**
		 * pageBefore and group are not compared; group follows from type, which is compared.
		 */
		boolean same(Row other) {
			return other != null && id.equals(other.id) && read == other.read
				&& type.equals(other.type) && target.equals(other.target)
				&& application.equals(other.application) && order.equals(other.order)
				&& status.equals(other.status) && decision.equals(other.decision)
				&& level.equals(other.level) && listingTitle.equals(other.listingTitle)
				&& at == other.at
				&& (announcement == null ? other.announcement == null : announcement.same(other.announcement));
		}

		/**
		 * The branches rely on the constructor's whitelist, so each final alternative covers the
		 * one value left. For listing, anything other than approve or delist is return, and the
		 * last return serves only event-feedback.
		 */
		String title(boolean zh) {
			if (announcement != null) return announcement.title[zh ? 0 : 1];
			if (type.equals("chat")) return zh ? "有人发来消息" : "Someone sent you a message";
			if (type.equals("listing")) return zh
				? (decision.equals("approve") ? "发布审核通过" : (decision.equals("delist") ? "发布已下架" : "发布已退回"))
				: (decision.equals("approve") ? "Post approved" : (decision.equals("delist") ? "Post delisted" : "Post returned"));
			if (type.equals("order")) return orderTitle(zh);
			if (type.equals("provider")) return zh
				? (status.equals("approved") ? "服务商认证通过" : "服务商认证已退回")
				: (status.equals("approved") ? "Provider verification approved" : "Provider verification returned");
			if (type.equals("aftercare")) return zh ? "订单售后有更新" : "Order aftercare updated";
			if (type.equals("eligibility")) return zh ? "大宗资格申请有更新" : "Block trading application updated";
			if (type.equals("support")) return zh
				? (status.equals("resolved") ? "客服已回复" : "客服正在处理")
				: (status.equals("resolved") ? "Support replied" : "Support is reviewing");
			if (type.equals("report")) return zh
				? (status.equals("resolved") ? "举报已处理" : "举报已受理")
				: (status.equals("resolved") ? "Report resolved" : "Report in review");
			if (type.equals("translation-feedback")) return zh
				? (status.equals("resolved") ? "译文反馈已处理" : "译文反馈已受理")
				: (status.equals("resolved") ? "Translation feedback resolved" : "Translation feedback in review");
			return zh
				? (status.equals("resolved") ? "活动反馈已处理" : "活动反馈已受理")
				: (status.equals("resolved") ? "Event feedback resolved" : "Event feedback in review");
		}

		/**
		 * The final fallback answers reviewed, the only admitted order status not tested above.
		 */
		private String orderTitle(boolean zh) {
			if (zh) {
				if (status.equals("created")) return "收到新订单";
				if (status.equals("cancelled")) return "订单已取消";
				if (status.equals("evidence-submitted")) return "买家已提交付款凭证";
				if (status.equals("evidence-checked")) return "付款凭证已核对";
				if (status.equals("evidence-returned")) return "付款凭证已退回";
				if (status.equals("payment-confirmed")) return "订单付款已确认";
				if (status.equals("intake-submitted")) return "买家已提交服务资料";
				if (status.equals("delivered")) return "卖家已提交交付";
				if (status.equals("completed")) return "买家已确认验收";
				if (status.equals("payment-reviewed")) return "付款确认有复核更新";
				return "买家已提交评价";
			}
			if (status.equals("created")) return "New order received";
			if (status.equals("cancelled")) return "Order cancelled";
			if (status.equals("evidence-submitted")) return "Buyer submitted a payment reference";
			if (status.equals("evidence-checked")) return "Payment reference reviewed";
			if (status.equals("evidence-returned")) return "Payment reference returned";
			if (status.equals("payment-confirmed")) return "Order payment confirmed";
			if (status.equals("intake-submitted")) return "Buyer submitted service details";
			if (status.equals("delivered")) return "Seller submitted delivery";
			if (status.equals("completed")) return "Buyer accepted delivery";
			if (status.equals("payment-reviewed")) return "Payment confirmation review updated";
			return "Buyer submitted a review";
		}

		/**
		 * For ordinary rows the detail is an identifier; evidence-checked orders append an
		 * awaiting-payment note to the target.
		 */
		String detail(boolean zh) {
			if (announcement != null) return announcement.detail[zh ? 0 : 1];
			if (type.equals("chat")) return "";
			if (type.equals("listing")) return listingTitle;
			if (type.equals("provider")) return application;
			if (type.equals("aftercare")) return order;
			if (type.equals("order") && status.equals("evidence-checked")) return target + (zh ? " · 待付款" : " · Awaiting payment");
			return target;
		}

		/**
		 * Announcements show their date, treating at as milliseconds since the epoch and
		 * formatting in the JVM default time zone. Chat shows nothing, and every other type shows
		 * a category label instead of a time.
		 */
		String when(boolean zh) {
			if (type.equals("chat")) return "";
			if (type.equals("announcement")) return new SimpleDateFormat(zh ? "M月d日" : "MMM d", zh ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH).format(new Date(at));
			return zh
				? (type.equals("listing") ? "发布审核" : type.equals("order") ? "订单状态" : type.equals("provider") ? "服务商认证" : type.equals("aftercare") ? "订单售后" : type.equals("eligibility") ? "大宗资格" : type.equals("support") ? "客服工单" : type.equals("report") ? "举报" : type.equals("translation-feedback") ? "译文反馈" : "活动反馈")
				: (type.equals("listing") ? "Listing review" : type.equals("order") ? "Order status" : type.equals("provider") ? "Provider verification" : type.equals("aftercare") ? "Order aftercare" : type.equals("eligibility") ? "Block trading eligibility" : type.equals("support") ? "Support ticket" : type.equals("report") ? "Report" : type.equals("translation-feedback") ? "Translation feedback" : "Event feedback");
		}
	}

	/**
	 * One fetched list. History pages carry server totals, a revision and cursor tokens;
	 * non-history pages fill these with derived or empty values.
	 */
	static final class Page {
		final List<Row> rows;
		final long unread;
		final long total;
		final String revision;
		final String next;
		final String through;
		final Announcement announcement;
		final boolean history;

		Page(List<Row> rows, long unread, long total, String revision, String next,
				String through, Announcement announcement, boolean history) {
			// Copies the caller's list before wrapping it, so later changes to the argument do not
			// reach the page.
			this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
			this.unread = unread;
			this.total = total;
			this.revision = revision;
			this.next = next;
			this.through = through;
			this.announcement = announcement;
			this.history = history;
		}

		static Page parse(JSONObject o, boolean history, String pageBefore) throws JSONException {
			response(o);
			JSONArray array = o.getJSONArray("notifications");
			// History responses are capped at 100 rows, other responses at 4096.
			if (array.length() > (history ? 100 : 4096)) throw new JSONException("Too many notifications");
			List<Row> parsed = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			long computedUnread = 0;
			Announcement announcement = null;
			long expectedUnread = integer(o.get("unreadCount"));
			for (int i = 0; i < array.length(); i++) {
				Row row = new Row(array.getJSONObject(i), pageBefore);
				// Ids must be unique within a page; a repeat rejects the whole response.
				if (!seen.add(row.id)) throw new JSONException("Duplicate notification");
				if (!row.read) computedUnread++;
				// On non-history pages the last announcement row seen becomes the page's
				// announcement.
				if (row.announcement != null) announcement = row.announcement;
				parsed.add(row);
			}
			if (history) {
				long total = integer(o.get("totalCount"));
				Object hasMore = o.get("hasMore");
				String next = o.get("nextBefore") == JSONObject.NULL ? null : token(o, "nextBefore");
				String through = token(o, "readThrough");
				String revision = text(o, "revision", 50);
				// hasMore must agree with whether nextBefore is present. The server counts may
				// cover more than this page, so the local unread count only has to be at most
				// unreadCount: 2 unread here against an unreadCount of 5 passes, 6 fails.
				if (!(hasMore instanceof Boolean) || (Boolean) hasMore != (next != null)
					|| total < parsed.size() || computedUnread > expectedUnread
					|| !revision.matches("[0-9]{1,19}:[0-9]{1,19}"))
					throw new JSONException("Invalid history snapshot");
				// currentAnnouncement is required but may be null. Every announcement row on the
				// page must carry its id, otherwise the page is rejected as stale.
				Announcement current = o.get("currentAnnouncement") == JSONObject.NULL
					? null : new Announcement(o.getJSONObject("currentAnnouncement"));
				for (Row row : parsed) {
					if (row.announcement == null) continue;
					if (current == null || !row.id.equals(current.id))
						throw new JSONException("Stale announcement row");
				}
				return new Page(parsed, expectedUnread, total, revision, next, through, current, true);
			}
			// Without history the page holds the full list, so the local count must equal
			// unreadCount exactly and total is the row count.
			if (computedUnread != expectedUnread) throw new JSONException("Invalid legacy unread count");
			return new Page(parsed, expectedUnread, parsed.size(), "", null, "", announcement, false);
		}

		/**
		 * Compares next only by presence and leaves through and history out; rows are compared in
		 * pairs, in order.
		 */
		boolean same(Page other) {
			if (other == null || unread != other.unread || total != other.total
				|| !revision.equals(other.revision) || (next == null) != (other.next == null)
				|| rows.size() != other.rows.size()
				|| !(announcement == null ? other.announcement == null
					: announcement.same(other.announcement))) return false;
			for (int i = 0; i < rows.size(); i++) if (!rows.get(i).same(other.rows.get(i))) return false;
			return true;
		}
	}

	/**
	 * Saved scroll position and focus, bound to an account and a session.
	 */
	static final class State {
		final String account;
		final String session;
		final double scroll;
		final String focus;

		State(String account, String session, double scroll, String focus) {
			this.account = account;
			this.session = session;
			this.scroll = scroll;
			this.focus = focus;
		}

		static State parse(JSONObject o) throws JSONException {
			// Exactly four keys are allowed, so an extra key fails even when the four required
			// ones are valid.
			if (o.length() != 4) throw new JSONException("Invalid notification state");
			String account = text(o, "accountId", 64);
			String session = text(o, "sessionId", 22);
			String scroll = text(o, "scroll", 20);
			String focus = text(o, "focus", 127);
			// Account and session must both be empty or both be valid; setting one without the
			// other fails the patterns.
			if (!account.isEmpty() || !session.isEmpty()) {
				if (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}"))
					throw new JSONException("Invalid notification restoration");
			}
			// Scroll is a decimal string with at most eight integer digits and four decimals,
			// capped at 10000000. 99999999.5 fits the pattern but fails the cap, while 01 and 1.
			// fail the pattern.
			if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") || Double.parseDouble(scroll) > 10000000)
				throw new JSONException("Invalid notification restoration");
			if (!validFocus(focus)) throw new JSONException("Invalid notification restoration");
			return new State(account, session, Double.parseDouble(scroll), focus);
		}

		/**
		 * Restoration applies only when both account and session equal those of the given
		 * identity.
		 */
		boolean matches(NativeContactScreen.Identity identity) {
			return identity != null && account.equals(identity.account) && session.equals(identity.session);
		}
	}
}
