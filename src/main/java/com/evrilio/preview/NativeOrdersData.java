/*
 * Parses server JSON for an order screen into unmodifiable value objects and rejects anything
 * off-shape by throwing JSONException instead of filling in defaults. Page.parse reads a list in
 * queue mode and Order.parse reads one order in detail mode. In both, the Order constructor reads
 * the scalar fields first, then builds Snapshot, Evidence, Fulfillment, Purchase and the
 * attachment objects. It passes its role, status, id and mode down so each nested part can check
 * which keys it may carry. The shared helpers text, integer, money, bool and pair enforce type and
 * size for every field read.
 */
package com.evrilio.preview;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersData{
/**
 * Pipe-separated regex alternatives for every accepted order status; the Order constructor runs it
 * through String.matches, so a status must equal one of these whole.
 */
static final String STATUSES="awaiting-payment|cancelled|confirmed|delivered|completed";
/**
 * Maps a status key to a Chinese or English label; "all" gets its own label, and any other
 * unlisted key, including "awaiting-payment", falls through to the awaiting-payment label.
 */
static String statusLabel(String status,boolean chinese){
return chinese?status.equals("all")?"全部状态":status.equals("cancelled")?"已取消":status.equals("confirmed")?"待交付":status.equals("delivered")?"待验收":status.equals("completed")?"已完成":"待付款":status.equals("all")?"All statuses":status.equals("cancelled")?"Cancelled":status.equals("confirmed")?"Awaiting delivery":status.equals("delivered")?"Awaiting acceptance":status.equals("completed")?"Completed":"Awaiting payment";}
/**
 * The whole string must match one alternative, so "" is valid through the leading empty branch,
 * while null is rejected before matching; prefixed forms carry an id, such as "order:" followed by
 * an ORD id or "intake:" followed by a field id of 1–80 characters.
 */
static boolean validFocus(String f){return f!=null&&f.matches("|back|retry|sign-in|filter|more|quantity|minus|plus|create|cancel|reference|receiving-qr|evidence-note|evidence-attachment|evidence-attachment-clear|evidence-download|evidence-history-more|evidence-history-retry|submit-evidence|confirm-payment|submit-intake|delivery|delivery-attachment|delivery-attachment-clear|delivery-download|record-delivery|accept|review-rating|review-text|review-consent|submit-review|intake:[A-Za-z0-9_-]{1,80}|filter:(?:all|awaiting-payment|cancelled|confirmed|delivered|completed)|order:ORD-[A-F0-9]{18}|action:(?:evidence|aftercare|quote|resource|chat)");}
/**
 * Multiplies a decimal unit price by a quantity of 1–99 using BigDecimal, so cents stay exact:
 * "12.50" and 3 give "37.50". Prices with more than nine integer digits, more than two decimals,
 * or a zero value such as "0.00" throw IllegalArgumentException.
 */
static String total(String unit,int quantity){if(unit==null||!unit.matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?")||quantity<1||quantity>99)throw new IllegalArgumentException("Invalid standard offer");BigDecimal value=new BigDecimal(unit);if(value.signum()<=0)throw new IllegalArgumentException("Invalid standard offer");return value.multiply(BigDecimal.valueOf(quantity)).toPlainString();}
/**
 * Accepts only a URL that java.net.URL can parse, with an https scheme in any case, a non-empty
 * host and no user-info part; any parse or runtime failure returns false.
 */
static boolean httpsValue(String value){try{URL url=new URL(value);return"https".equalsIgnoreCase(url.getProtocol())&&!url.getHost().isEmpty()&&url.getUserInfo()==null;}catch(Exception e){return false;}}
/**
 * Requires a real JSON boolean, so the string "true" or the number 1 is rejected; a missing key
 * makes JSONObject.get throw.
 */
private static boolean bool(JSONObject o,String key)throws JSONException{Object v=o.get(key);if(!(v instanceof Boolean))throw new JSONException("Invalid "+key);return(Boolean)v;}
/**
 * Positive decimal amount kept as its original string, with up to 35 integer digits and at most
 * two decimals; "0" and "0.00" fail the signum check.
 */
private static String money(JSONObject o,String key)throws JSONException{String value=text(o,key,40);if(!value.matches("[0-9]{1,35}(?:\\.[0-9]{1,2})?")||new BigDecimal(value).signum()<=0)throw new JSONException("Invalid "+key);return value;}
/**
 * Core string reader: the value must be a JSON string (JSONObject.NULL fails), no longer than
 * limit, and free of NUL characters; a missing key throws from JSONObject.get.
 */
static String text(JSONObject o,String key,int limit)throws JSONException{Object v=o.get(key);String s;if(!(v instanceof String)||(s=(String)v).length()>limit||s.indexOf(0)>=0)throw new JSONException("Invalid "+key);return s;}
/**
 * Both a missing key and an explicit JSON null yield "", so callers cannot tell the two apart
 * afterwards.
 */
private static String optional(JSONObject o,String key,int limit)throws JSONException{return o.isNull(key)?"":text(o,key,limit);}
/**
 * Reads a label array of exactly two entries, each a non-blank string of at most 500 characters,
 * and returns them in array order.
 */
private static String[] pair(JSONArray a)throws JSONException{String[] out=new String[2];if(a.length()!=2)throw new JSONException("Invalid bilingual label");for(int i=0;i<2;i++){Object v=a.get(i);String s;if(!(v instanceof String)||(s=(String)v).trim().isEmpty()||s.length()>500)throw new JSONException("Invalid label");out[i]=s;}return out;}
/**
 * Accepts any JSON number whose double value equals its long value, so 3.5 is rejected because it
 * truncates to 3. The upper bound is 2^53 − 1, the largest integer a double holds exactly;
 * positive raises the lower bound from 0 to 1.
 */
static long integer(Object value,boolean positive)throws JSONException{if(!(value instanceof Number))throw new JSONException("Expected integer");Number n=(Number)value;long x=n.longValue();if(n.doubleValue()!=x||x<(positive?1:0)||x>9007199254740991L)throw new JSONException("Invalid integer");return x;}
/**
 * One page of the order list; next is the cursor for the following page, or null on the last page.
 */
static final class Page{final List<Order> orders;final String next;private Page(List<Order> orders,String next){this.orders=Collections.unmodifiableList(orders);this.next=next;}
/**
 * Needs "ok" to be boolean true and "nextBefore" present as null or an ORD id. It allows at most
 * 100 orders, builds each in queue mode (no private detail) and rejects a page that repeats an
 * order id.
 */
static Page parse(JSONObject r)throws JSONException{if(!Boolean.TRUE.equals(r.opt("ok")))throw new JSONException("Invalid order list");JSONArray array=r.getJSONArray("orders");if(array.length()>100)throw new JSONException("Too many orders");String before=r.get("nextBefore")==JSONObject.NULL?null:text(r,"nextBefore",22);if(before!=null&&!before.matches("ORD-[A-F0-9]{18}"))throw new JSONException("Invalid order cursor");List<Order>orders=new ArrayList<>();Set<String>ids=new HashSet<>();for(int i=0;i<array.length();i++){Order order=new Order(array.getJSONObject(i));if(!ids.add(order.id))throw new JSONException("Duplicate order");orders.add(order);}return new Page(orders,before);}}
/**
 * The amount is kept as the validated decimal string. Quantity is stored as int because the
 * constructor caps it at 99. The *AttachmentFields flags record whether the server sent the
 * attachment keys at all, which is separate from whether an attachment exists.
 */
static final class Order{final String id;final long version;final String status,role,amount,currency;final long createdAt,updatedAt;final int quantity;final Snapshot snapshot;final Evidence evidence;final Fulfillment fulfillment;final Purchase purchase;final String conversationId;final NativeOrderReceivingData.Order receiving;final boolean deliveryAttachmentFields,deliveryHasAttachment;final DeliveryAttachment deliveryAttachment;final boolean evidenceAttachmentFields,evidenceHasAttachment;final String evidenceNote;final EvidenceAttachment evidenceAttachment;
/**
 * Queue-mode constructor: any private detail key present in the JSON fails validation.
 */
Order(JSONObject o)throws JSONException{this(o,false);}
/**
 * Scalars come first because role, status and id feed every nested check. A standard order needs
 * amount equal to unitPrice × quantity under compareTo, so "12.5" × 2 matches "25.00". A quoted
 * order needs quantity 1 and amount equal to unitPrice. An over-long unitPrice makes total throw,
 * and that becomes JSONException. In queue mode, conversation, receiving, delivery-attachment and
 * evidence keys must be absent. Operators get the delivery flag without the file and others get
 * both. An evidence note may appear only alongside an attachment, and an attachment without
 * Evidence gets attempt 0, which then fails the URL rule.
 */
Order(JSONObject o,boolean includeEvidence)throws JSONException{id=text(o,"id",22);version=integer(o.get("version"),true);status=text(o,"status",20);role=text(o,"role",12);amount=money(o,"amount");currency=text(o,"currency",3);long storedQuantity=integer(o.get("quantity"),true);createdAt=integer(o.get("createdAt"),false);updatedAt=integer(o.get("updatedAt"),false);if(!id.matches("ORD-[A-F0-9]{18}")||!status.matches(STATUSES)||!role.matches("buyer|seller|operator")||!currency.equals("USD")||storedQuantity>99)throw new JSONException("Invalid order");quantity=(int)storedQuantity;snapshot=new Snapshot(o.getJSONObject("snapshot"));evidence=o.isNull("evidence")?null:new Evidence(o.getJSONObject("evidence"),role);if(snapshot.quote==null)try{if(new BigDecimal(total(snapshot.unitPrice,quantity)).compareTo(new BigDecimal(amount))!=0)throw new JSONException("Wrong order amount");}catch(IllegalArgumentException ignored){throw new JSONException("Invalid standard order amount");}else if(quantity!=1||new BigDecimal(snapshot.unitPrice).compareTo(new BigDecimal(amount))!=0)throw new JSONException("Wrong custom amount");if(snapshot.template!=null&&quantity!=1)throw new JSONException("Invalid self-service quantity");fulfillment=o.has("fulfillment")&&!o.isNull("fulfillment")?new Fulfillment(o.getJSONObject("fulfillment"),role,status,snapshot.template,includeEvidence):null;purchase=o.has("purchase")&&!o.isNull("purchase")?new Purchase(o.getJSONObject("purchase"),role,includeEvidence):null;if(purchase!=null&&!status.matches("confirmed|delivered|completed"))throw new JSONException("Unconfirmed purchase");if(purchase!=null&&includeEvidence&&role.matches("buyer|seller")){if(!o.has("conversationId"))throw new JSONException("Missing order conversation");conversationId=o.isNull("conversationId")?"":text(o,"conversationId",22);if(!o.isNull("conversationId")&&!conversationId.matches("CHT-[A-F0-9]{18}"))throw new JSONException("Invalid order conversation");}else{if(o.has("conversationId"))throw new JSONException("Order conversation outside private detail");conversationId="";}if(!includeEvidence&&o.has("receiving"))throw new JSONException("Private receiving details in queue");receiving=o.has("receiving")&&!o.isNull("receiving")?new NativeOrderReceivingData.Order(o.getJSONObject("receiving"),id,snapshot.receiving):null;deliveryAttachmentFields=o.has("deliveryHasAttachment");deliveryHasAttachment=deliveryAttachmentFields&&bool(o,"deliveryHasAttachment");if((!includeEvidence&&(deliveryAttachmentFields||o.has("deliveryAttachment")))||(!deliveryAttachmentFields&&o.has("deliveryAttachment")))throw new JSONException("Delivery attachment outside detail");if((deliveryAttachmentFields&&role.equals("operator")&&o.has("deliveryAttachment"))||(deliveryAttachmentFields&&!role.equals("operator")&&!o.has("deliveryAttachment")))throw new JSONException("Wrong delivery attachment projection");deliveryAttachment=o.has("deliveryAttachment")&&!o.isNull("deliveryAttachment")?new DeliveryAttachment(o.getJSONObject("deliveryAttachment"),id):null;if((deliveryHasAttachment&&(fulfillment==null||fulfillment.delivery==null))||(deliveryAttachmentFields&&!role.equals("operator")&&deliveryHasAttachment!=(deliveryAttachment!=null)))throw new JSONException("Unbound delivery attachment");evidenceAttachmentFields=o.has("evidenceHasAttachment");if((!includeEvidence||role.equals("seller"))&&(evidenceAttachmentFields||o.has("evidenceAttachment")||o.has("evidenceNote")))throw new JSONException("Private evidence outside detail");if(evidenceAttachmentFields&&(!o.has("evidenceAttachment")||!o.has("evidenceNote")))throw new JSONException("Missing evidence attachment projection");evidenceHasAttachment=evidenceAttachmentFields&&bool(o,"evidenceHasAttachment");evidenceNote=evidenceAttachmentFields?text(o,"evidenceNote",1000):"";evidenceAttachment=o.has("evidenceAttachment")&&!o.isNull("evidenceAttachment")?new EvidenceAttachment(o.getJSONObject("evidenceAttachment"),id,evidence==null?0:evidence.attempt):null;if(evidenceHasAttachment!=(evidenceAttachment!=null)||(evidenceHasAttachment&&evidence==null)||(!evidenceHasAttachment&&!evidenceNote.isEmpty())||!evidenceNote.equals(NativeContactRules.trim(evidenceNote)))throw new JSONException("Invalid evidence attachment binding");}
/**
 * The buyer may edit payment details only while payment is pending, and only if no evidence was
 * submitted or the last submission came back as returned.
 */
boolean canWrite(){return role.equals("buyer")&&status.equals("awaiting-payment")&&(evidence==null||evidence.status.equals("returned"));}
/**
 * Only the seller confirms, only while payment is pending, and only before any purchase record
 * exists.
 */
boolean canConfirmPayment(){return role.equals("seller")&&status.equals("awaiting-payment")&&purchase==null;}
/**
 * Parses a single order in detail mode and rejects a response for a different order id than the
 * one requested.
 */
static Order parse(JSONObject response,String id)throws JSONException{if(!Boolean.TRUE.equals(response.opt("ok")))throw new JSONException("Invalid response");Order order=new Order(response.getJSONObject("order"),true);if(!order.id.equals(id))throw new JSONException("Wrong order");return order;}}
/**
 * reviewedAt is -1 when unreviewed; reference and reason are "" when absent or null.
 */
static final class Evidence{final String status;final long attempt,submittedAt,reviewedAt;final String reference,reason;
/**
 * The seller's projection must omit the reference and reason keys entirely; even a null value
 * under either key is rejected, because has() is checked instead of isNull().
 */
Evidence(JSONObject o,String role)throws JSONException{status=text(o,"status",20);attempt=integer(o.get("attempt"),true);submittedAt=integer(o.get("submittedAt"),false);reviewedAt=o.isNull("reviewedAt")?-1:integer(o.get("reviewedAt"),false);reference=optional(o,"reference",120);reason=optional(o,"reason",500);if(!status.matches("submitted|checked|returned")||(role.equals("seller")&&(o.has("reference")||o.has("reason"))))throw new JSONException("Invalid evidence projection");}}
/**
 * creditsBps and usdtBps are basis points (10000 = 100%) and are both -1 when the snapshot carries
 * no fee block.
 */
static final class Snapshot{final String publicationId,title,description,categoryId,unit,unitPrice,shopId;final long revision;final NativeResourceDetail.Translation translation;final ShopIdentity shopIdentity;final Quote quote;final Template template;final long creditsBps,usdtBps;final NativeOrderReceivingData.Pointer receiving;
/**
 * The translation is optional and best-effort. It is used only when the record has exactly five
 * keys, its revision equals the publication revision and its source is zh or en. Any parse error
 * simply leaves it null and does not fail the order. A self-service template needs a shop id and
 * no quote.
 */
Snapshot(JSONObject o)throws JSONException{publicationId=text(o,"publicationId",18);revision=integer(o.get("publicationRevision"),true);title=text(o,"title",160);description=text(o,"description",2000);categoryId=text(o,"categoryId",40);unit=text(o,"unit",20);unitPrice=money(o,"unitPrice");shopId=optional(o,"shopId",22);if(!publicationId.matches("post-[0-9]{13}")||title.trim().isEmpty()||(!shopId.isEmpty()&&!shopId.matches("SHP-[A-F0-9]{18}"))||!unit.matches("|/ 月|/ 年|/ 项目|/ 件|按量报价"))throw new JSONException("Invalid order snapshot");JSONObject saved=o.optJSONObject("translation");NativeResourceDetail.Translation value=null;if(saved!=null&&saved.length()==5)try{long recordRevision=integer(saved.get("revision"),true),recordVersion=integer(saved.get("version"),true);String source=text(saved,"sourceLang",2),sourceTitle=text(saved,"title",160),sourceDescription=text(saved,"description",1500);if(recordRevision==revision&&source.matches("zh|en")&&!sourceTitle.trim().isEmpty()&&description.isEmpty()==sourceDescription.isEmpty())value=new NativeResourceDetail.Translation(recordVersion,source,sourceTitle,sourceDescription);}catch(JSONException ignored){}translation=value;shopIdentity=o.has("shopIdentity")?new ShopIdentity(o.getJSONObject("shopIdentity"),shopId):null;quote=o.isNull("quote")?null:new Quote(o.getJSONObject("quote"));template=o.isNull("selfService")?null:new Template(o.getJSONObject("selfService"));JSONObject fee=o.optJSONObject("fee");if(fee!=null){if(!"seller".equals(text(fee,"payer",10)))throw new JSONException("Invalid fee payer");creditsBps=integer(fee.get("creditsBps"),false);usdtBps=integer(fee.get("usdtBps"),false);if(creditsBps>10000||usdtBps>10000)throw new JSONException("Invalid fee rates");}else{creditsBps=usdtBps=-1;}if(template!=null&&(quote!=null||shopId.isEmpty()))throw new JSONException("Invalid intake snapshot");receiving=o.has("receivingProfile")&&!o.isNull("receivingProfile")?new NativeOrderReceivingData.Pointer(o.getJSONObject("receivingProfile")):null;}
/**
 * A translation is shown only when its source language differs from the viewer's language, so a
 * Chinese-sourced translation is shown to English viewers and the original text to Chinese
 * viewers.
 */
boolean translated(boolean chinese){return translation!=null&&!translation.source.equals(chinese?"zh":"en");}String primaryTitle(boolean chinese){return translated(chinese)?translation.title:title;}String primaryDescription(boolean chinese){return translated(chinese)?translation.description:description;}}
/**
 * Shop name as recorded in the order snapshot, with optional per-language alternatives.
 */
static final class ShopIdentity{final String id,name,sourceLanguage;final Map<String,String> localizedNames;
/**
 * Requires exactly four keys, a non-empty expected id and an id equal to the snapshot's shopId. A
 * null sourceLanguage becomes "". Localized names may only use the zh or en keys and must be
 * non-blank; insertion order follows the JSON key order.
 */
ShopIdentity(JSONObject value,String expectedId)throws JSONException{if(value.length()!=4||expectedId.isEmpty())throw new JSONException("Invalid order shop identity");id=text(value,"id",22);name=text(value,"name",80);Object source=value.get("sourceLanguage");sourceLanguage=source==JSONObject.NULL?"":text(value,"sourceLanguage",2);if(!id.equals(expectedId)||name.trim().isEmpty()||(source!=JSONObject.NULL&&!sourceLanguage.matches("zh|en")))throw new JSONException("Invalid order shop name");JSONObject names=value.getJSONObject("localizedNames");Map<String,String>out=new LinkedHashMap<>();JSONArray recorded=names.names();if(recorded!=null)for(int index=0;index<recorded.length();index++){String language=recorded.getString(index),text=text(names,language,80);if(!language.matches("zh|en")||text.trim().isEmpty())throw new JSONException("Invalid localized shop name");out.put(language,text);}localizedNames=Collections.unmodifiableMap(out);}
/**
 * With sourceLanguage "zh", an English viewer sees the "en" localized name if one exists; a
 * Chinese viewer, or a viewer with no localized name, sees the trimmed original name.
 */
String shown(boolean chinese){String language=chinese?"zh":"en",localized=localizedNames.get(language);return language.equals(sourceLanguage)||localized==null?name.trim():localized.trim();}
}
/**
 * Delivery file metadata; url is "" when no order id was supplied for binding.
 */
static final class DeliveryAttachment{final String id,name,mime,url;final int size;
/**
 * Without an order id the object must have exactly four keys and no url. With one it needs five
 * keys, and the url must equal the operator download path for that order. Size ranges from 1 byte
 * to 5 MiB (5,242,880 bytes).
 */
DeliveryAttachment(JSONObject o,String orderId)throws JSONException{id=text(o,"id",22);name=text(o,"name",255);mime=text(o,"mime",20);long storedSize=integer(o.get("size"),true);if(!id.matches("ODA-[A-F0-9]{18}")||!NativeOrderDeliveryFile.mime(mime)||!NativeOrderDeliveryFile.name(name,mime)||storedSize>5*1024*1024||o.length()!=(orderId==null?4:5))throw new JSONException("Invalid delivery attachment");size=(int)storedSize;url=orderId==null?"":text(o,"url",100);if(orderId!=null&&!url.equals("/api/ops/orders/"+orderId+"/delivery/attachment"))throw new JSONException("Wrong delivery attachment URL");}
/**
 * Field-by-field equality, including url; a null argument returns false.
 */
boolean same(DeliveryAttachment other){return other!=null&&id.equals(other.id)&&name.equals(other.name)&&mime.equals(other.mime)&&size==other.size&&url.equals(other.url);}}
/**
 * Evidence file metadata bound to one evidence attempt; url is "" when unbound.
 */
static final class EvidenceAttachment{final String id,name,mime,url;final int size;
/**
 * The bound url embeds the attempt number: attempt 2 requires
 * "/api/ops/orders/<id>/evidence/2/attachment", and an attempt below 1 always fails.
 */
EvidenceAttachment(JSONObject o,String orderId,long attempt)throws JSONException{id=text(o,"id",22);name=text(o,"name",255);mime=text(o,"mime",20);long storedSize=integer(o.get("size"),true);if(!id.matches("OEA-[A-F0-9]{18}")||!NativeOrderDeliveryFile.mime(mime)||!NativeOrderDeliveryFile.name(name,mime)||storedSize>5*1024*1024||o.length()!=(orderId==null?4:5))throw new JSONException("Invalid evidence attachment");size=(int)storedSize;url=orderId==null?"":text(o,"url",110);if(orderId!=null&&(attempt<1||!url.equals("/api/ops/orders/"+orderId+"/evidence/"+attempt+"/attachment")))throw new JSONException("Wrong evidence attachment URL");}
/**
 * Same comparison rule as DeliveryAttachment.same.
 */
boolean same(EvidenceAttachment other){return other!=null&&id.equals(other.id)&&name.equals(other.name)&&mime.equals(other.mime)&&size==other.size&&url.equals(other.url);}}
/**
 * fields and fieldIds are parallel lists: index i holds the two labels and the id of the same
 * intake field.
 */
static final class Template{final String id;final long version;final String[]title;final List<String[]>fields;final List<String>fieldIds;
/**
 * The id must be one of three template keys, with 1–20 fields, each id matching the intake-id
 * pattern and unique within the template; field order from the JSON is kept.
 */
Template(JSONObject o)throws JSONException{id=text(o,"id",30);version=integer(o.get("version"),true);if(!id.matches("company|license|tp"))throw new JSONException("Invalid intake template");title=pair(o.getJSONArray("title"));JSONArray array=o.getJSONArray("fields");if(array.length()<1||array.length()>20)throw new JSONException("Invalid intake fields");Set<String>ids=new HashSet<>();List<String[]>fields=new ArrayList<>();List<String>fieldIds=new ArrayList<>();for(int i=0;i<array.length();i++){JSONObject field=array.getJSONObject(i);String fieldId=text(field,"id",80);if(!fieldId.matches("[A-Za-z0-9_-]{1,80}")||!ids.add(fieldId))throw new JSONException("Invalid intake field");fieldIds.add(fieldId);fields.add(pair(field.getJSONArray("label")));}this.fields=Collections.unmodifiableList(fields);this.fieldIds=Collections.unmodifiableList(fieldIds);}}
static final class Quote{final String id,scope,delivery;final long version,expiresAt;
/**
 * A quote id must be a QTE id, and its version and expiry must be positive; scope and delivery are
 * free text of up to 2000 characters each.
 */
Quote(JSONObject o)throws JSONException{id=text(o,"id",22);if(!id.matches("QTE-[A-F0-9]{18}"))throw new JSONException("Invalid quote identity");version=integer(o.get("version"),true);expiresAt=integer(o.get("expiresAt"),true);scope=text(o,"scope",2000);delivery=text(o,"delivery",2000);}}
/**
 * A distinct subtype thrown when a history response no longer matches the order the caller holds,
 * so it can be caught apart from malformed-data errors.
 */
static final class HistoryChanged extends JSONException{HistoryChanged(){super("Evidence history changed");}}
/**
 * One page of past evidence reviews for an order, with the cursor for older entries.
 */
static final class EvidenceHistoryPage{final String orderId,nextBefore;final long version,currentAttempt;final List<EvidenceReview>history;
/**
 * Only buyer or operator detail orders qualify. The response needs exactly six keys, and its order
 * id, version and current attempt must equal the held order, otherwise HistoryChanged is thrown.
 * Boundary 0 means no lower limit. Attempts must rise strictly between the boundary and
 * currentAttempt: with boundary 3 and current 7, only 4, 5 and 6 fit. A cursor is accepted only on
 * a full page of 20.
 */
private EvidenceHistoryPage(JSONObject r,Order order,long boundary)throws JSONException{if(order==null||!order.role.matches("buyer|operator"))throw new JSONException("Private evidence history owner required");if(r.length()!=6||!r.has("nextBefore")||!Boolean.TRUE.equals(r.opt("ok")))throw new JSONException("Invalid evidence history response");orderId=text(r,"orderId",22);version=integer(r.get("version"),true);currentAttempt=integer(r.get("currentAttempt"),false);if(!orderId.equals(order.id)||version!=order.version||currentAttempt!=(order.evidence==null?0:order.evidence.attempt))throw new HistoryChanged();if(boundary<0||(boundary>0&&boundary>=currentAttempt))throw new JSONException("Invalid evidence history boundary");JSONArray array=r.getJSONArray("history");if(array.length()>20)throw new JSONException("Too many evidence reviews");List<EvidenceReview>reviews=new ArrayList<>();long previous=boundary;for(int i=0;i<array.length();i++){EvidenceReview review=new EvidenceReview(array.getJSONObject(i));if(review.attempt<=previous||review.attempt>=currentAttempt)throw new JSONException("Invalid evidence history sequence");reviews.add(review);previous=review.attempt;}history=Collections.unmodifiableList(reviews);nextBefore=r.isNull("nextBefore")?null:text(r,"nextBefore",512);if(nextBefore!=null&&(!nextBefore.matches("OHC1\\.[A-Za-z0-9_-]+")||history.size()!=20))throw new JSONException("Invalid evidence history cursor");}
/**
 * Entry point for EvidenceHistoryPage; order must be the detail order whose history was requested.
 */
static EvidenceHistoryPage parse(JSONObject r,Order order,long boundary)throws JSONException{return new EvidenceHistoryPage(r,order,boundary);}}
static final class EvidenceReview{final long attempt,reviewedAt;final String status,reason;
/**
 * Exactly four keys. Only finished reviews appear in history, so the status is limited to checked
 * or returned.
 */
EvidenceReview(JSONObject o)throws JSONException{if(o.length()!=4)throw new JSONException("Invalid evidence history fields");attempt=integer(o.get("attempt"),true);reviewedAt=integer(o.get("reviewedAt"),false);status=text(o,"status",10);reason=text(o,"reason",500);if(!status.matches("checked|returned"))throw new JSONException("Invalid evidence review status");}}
/**
 * reviewedAt is null exactly when reviewStatus is "unreviewed".
 */
static final class Purchase{final String basis,reviewStatus;final long at;final Long reviewedAt;
/**
 * The outer object needs exactly three keys. The review object has three keys (including reason)
 * only for an operator in detail mode, and two otherwise. The reason is validated but not stored.
 */
Purchase(JSONObject o,String role,boolean includeEvidence)throws JSONException{if(o.length()!=3)throw new JSONException("Invalid purchase fields");basis=text(o,"basis",8);at=integer(o.get("at"),false);if(!basis.matches("seller|verified"))throw new JSONException("Invalid purchase basis");JSONObject review=o.getJSONObject("review");boolean staff=role.equals("operator")&&includeEvidence;if(review.length()!=(staff?3:2)||!review.has("at")||(!staff&&review.has("reason")))throw new JSONException("Private purchase review outside staff detail");reviewStatus=text(review,"status",10);if(!reviewStatus.matches("unreviewed|checked|flagged"))throw new JSONException("Invalid purchase review status");reviewedAt=review.isNull("at")?null:Long.valueOf(integer(review.get("at"),false));if(reviewStatus.equals("unreviewed")!=(reviewedAt==null))throw new JSONException("Invalid purchase review time");if(staff)text(review,"reason",500);}}
/**
 * Exactly two keys; the text must be non-empty after NativeContactRules.trim and identical to its
 * trimmed form, so padded text is rejected instead of silently trimmed.
 */
static final class Delivery{final long at;final String text;Delivery(JSONObject o)throws JSONException{if(o.length()!=2)throw new JSONException("Invalid delivery fields");at=integer(o.get("at"),false);text=text(o,"text",1000);if(NativeContactRules.trim(text).isEmpty()||!this.text.equals(NativeContactRules.trim(text)))throw new JSONException("Invalid delivery");}}
/**
 * Exactly three keys; the rating runs from 1 to 5, and the text follows the same trim rule as
 * Delivery.
 */
static final class Review{final long at;final int rating;final String text;Review(JSONObject o)throws JSONException{if(o.length()!=3)throw new JSONException("Invalid review fields");at=integer(o.get("at"),false);long storedRating=integer(o.get("rating"),true);if(storedRating>5)throw new JSONException("Invalid rating");rating=(int)storedRating;text=text(o,"text",1000);if(NativeContactRules.trim(text).isEmpty()||!this.text.equals(NativeContactRules.trim(text)))throw new JSONException("Invalid review");}}
/**
 * Count must equal the template's field count. Values are allowed, and then required, only in
 * detail mode for buyer or seller. Each template field must have a non-blank, trim-stable value.
 * Requiring map.length() to equal count along with every template id rules out extra keys. For the
 * "tp" template, the "logo" value must pass httpsValue.
 */
static final class Intake{final long at,count;final Map<String,String>values;Intake(JSONObject o,Template template,String role,boolean includeValues)throws JSONException{if(template==null||o.length()!=(o.has("values")?3:2))throw new JSONException("Unexpected intake");at=integer(o.get("at"),false);count=integer(o.get("count"),true);if(count!=template.fieldIds.size())throw new JSONException("Wrong intake count");boolean staff=includeValues&&role.matches("buyer|seller");Map<String,String>out=new LinkedHashMap<>();if(o.has("values")){if(!staff)throw new JSONException("Private intake in summary");JSONObject map=o.getJSONObject("values");if(map.length()!=count)throw new JSONException("Wrong intake fields");for(String id:template.fieldIds){String value=text(map,id,500);if(NativeContactRules.trim(value).isEmpty()||!value.equals(NativeContactRules.trim(value))||(template.id.equals("tp")&&id.equals("logo")&&!httpsValue(value)))throw new JSONException("Invalid intake value");out.put(id,value);}}else if(staff)throw new JSONException("Missing private intake");values=Collections.unmodifiableMap(out);}}
/**
 * The can* flags come from the server and are accepted only when they agree with the stage data
 * checked in the constructor.
 */
static final class Fulfillment{final Intake intake;final Delivery delivery;final Long acceptedAt;final Review review;final boolean canSubmitIntake,canRecordDelivery,canAccept,canReview,aftercareOpen;
/**
 * Exactly nine keys: four stage entries, each possibly null, and five booleans. Stage rules:
 * confirmed has no delivery, delivered and completed have one, acceptedAt is set only when
 * completed, and a review needs acceptance. Each capability flag may be true only for its role and
 * stage. For example, canAccept needs a buyer on a delivered, not yet accepted order with
 * aftercare closed.
 */
Fulfillment(JSONObject o,String role,String status,Template template,boolean includeEvidence)throws JSONException{if(o.length()!=9||!o.has("intake")||!o.has("delivery")||!o.has("acceptedAt")||!o.has("review"))throw new JSONException("Invalid fulfillment fields");if(!status.matches("confirmed|delivered|completed"))throw new JSONException("Unconfirmed fulfillment");intake=o.isNull("intake")?null:new Intake(o.getJSONObject("intake"),template,role,includeEvidence);delivery=o.isNull("delivery")?null:new Delivery(o.getJSONObject("delivery"));acceptedAt=o.isNull("acceptedAt")?null:integer(o.get("acceptedAt"),false);review=o.isNull("review")?null:new Review(o.getJSONObject("review"));canSubmitIntake=bool(o,"canSubmitIntake");canRecordDelivery=bool(o,"canRecordDelivery");canAccept=bool(o,"canAccept");canReview=bool(o,"canReview");aftercareOpen=bool(o,"aftercareOpen");if((status.equals("confirmed")&&delivery!=null)||(status.matches("delivered|completed")&&delivery==null)||status.equals("completed")!=(acceptedAt!=null)||(review!=null&&acceptedAt==null))throw new JSONException("Wrong fulfillment stage");if((canSubmitIntake&&(!role.equals("buyer")||!status.equals("confirmed")||template==null||intake!=null))||(canRecordDelivery&&(!role.equals("seller")||!status.equals("confirmed")||delivery!=null||(template!=null&&intake==null)))||(canAccept&&(!role.equals("buyer")||!status.equals("delivered")||delivery==null||acceptedAt!=null||aftercareOpen))||(canReview&&(!role.equals("buyer")||!status.equals("completed")||acceptedAt==null||review!=null||aftercareOpen)))throw new JSONException("Invalid fulfillment capability");}}
/**
 * Saved screen position. Parsing needs exactly four string keys. Account and session must be both
 * empty or both well-formed. Scroll must be a plain decimal such as "120.5" with up to four
 * decimals and at most 10,000,000, and focus must pass validFocus. matches() ties the state to the
 * current account and session.
 */
static final class State{final String account,session,focus;final double scroll;State(String account,String session,double scroll,String focus){this.account=account;this.session=session;this.scroll=scroll;this.focus=focus;}static State parse(JSONObject o)throws JSONException{if(o.length()!=4)throw new JSONException("Invalid order state");String account=text(o,"accountId",64),session=text(o,"sessionId",22),scroll=text(o,"scroll",20),focus=text(o,"focus",120);if((!account.isEmpty()||!session.isEmpty())&&(!account.matches("[A-Za-z0-9_-]{3,64}")||!session.matches("SES-[A-F0-9]{18}")))throw new JSONException("Invalid order owner");if(!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")||Double.parseDouble(scroll)>10_000_000||!validFocus(focus))throw new JSONException("Invalid order restoration");return new State(account,session,Double.parseDouble(scroll),focus);}boolean matches(NativeContactScreen.Identity identity){return identity!=null&&account.equals(identity.account)&&session.equals(identity.session);}}
}
