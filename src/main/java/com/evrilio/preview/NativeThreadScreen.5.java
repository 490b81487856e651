package com.evrilio.preview;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Conversation screen: product picker, overflow menu, reporting and the peer's public profile.
final class NativeThreadScreen extends FrameLayout {
    final NativeThreadRoute route;
    private final NativeThreadModel model;
    private final Activity activity;
    private final int bg;
    private final int strong;
    private final int bodyInk;
    private final int muted;
    private final int line;
    private final int yellow = Color.rgb(252, 213, 53);
    private final FrameLayout content;
    private final LinearLayout toolsSlot;
    private final View moreButton;
    private final LinearLayout pickBar;
    private final List<NativeThreadData.Shop> pickerShops =
        new ArrayList<NativeThreadData.Shop>();
    private final Runnable productSearch = this::searchProducts;
    private Spinner productShopSelect;
    private EditText productQuery;
    private LinearLayout productList;
    private TextView productStatus;
    private TextView productSend;
    private PopupWindow moreMenu;
    private ScrollView overlayScroll;
    private LinearLayout overlayBody;
    private LinearLayout peerProductsView;
    private NativeThreadData.Product selectedProduct;
    private NativeThreadData.Products paintedProducts;
    private String paintedProductSelection;
    private boolean paintedProductsEnabled;
    private NativeThreadData.Failure paintedProductsFailure;
    private NativeThreadData.Products paintedPeerProducts;
    private NativeThreadData.Failure paintedPeerFailure;
    private boolean paintedPeerLoading;
    private boolean peerOnline;
    private String overlayKind = "";
    private String rowsKey = "";
    private String productShop = "";
    private String selectedProductId = "";
    private boolean adoptingShop;
    private boolean picking;
    private boolean closed;
    private boolean returning;
    private int overlayVersion;
    private boolean profileRestoring;
    private void buildProducts() {
        toolsSlot.setPadding(0, dp(4), 0, dp(8));
        LinearLayout header = column(false);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
            icon("back", copy("返回聊天工具", "Back to chat tools"), () -> setTool("tools")),
            square()
        );
        productShopSelect = new Spinner(activity);
        productShopSelect.setContentDescription(copy("店铺", "Shop"));
        productShopSelect.setMinimumHeight(dp(44));
        productShopSelect.setBackground(outline(bg, 8, line));
        productShopSelect.setPopupBackgroundDrawable(shape(bg, 8, true));
        LinearLayout.LayoutParams shop = new LinearLayout.LayoutParams(0, -2, 1f);
        shop.leftMargin = dp(6);
        header.addView(productShopSelect, shop);
        productShopSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position,
                long id
            ) {
                if (adoptingShop || position < 0 || position >= pickerShops.size()) return;
                String shopId = pickerShops.get(position).id;
                if (shopId.equals(productShop)) return;
                productShop = shopId;
                selectedProduct = null;
                selectedProductId = "";
                model.products(shopId, productQuery.getText().toString(), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        productQuery = new EditText(activity);
        styleInput(productQuery);
        productQuery.setPadding(dp(8), dp(4), dp(8), dp(4));
        productQuery.setMinHeight(dp(44));
        productQuery.setBackground(outline(bg, 8, line));
        productQuery.setSingleLine(true);
        productQuery.setHint(copy("搜索商品", "Search"));
        productQuery.setContentDescription(copy("搜索商品", "Search products"));
        productQuery.setFilters(
            new InputFilter[] { new InputFilter.LengthFilter(200) }
        );
        LinearLayout.LayoutParams searchParams =
            new LinearLayout.LayoutParams(0, -2, 1.2f);
        searchParams.leftMargin = dp(6);
        header.addView(productQuery, searchParams);
        toolsSlot.addView(header);
        productQuery.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        productQuery.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            searchProducts();
            hideKeyboard();
            return true;
        });
        productQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                removeCallbacks(productSearch);
                postDelayed(productSearch, 250);
            }

            @Override
            public void afterTextChanged(Editable text) {}
        });
        ScrollView picker = new ScrollView(activity);
        picker.setClipToPadding(false);
        picker.setPadding(dp(2), dp(2), dp(2), dp(2));
        productList = column(true);
        picker.addView(productList);
        LinearLayout.LayoutParams pickerParams =
            new LinearLayout.LayoutParams(-1, 0, 1f);
        pickerParams.topMargin = dp(4);
        toolsSlot.addView(picker, pickerParams);
        productStatus = note("");
        productSend = button(copy("发送商品", "Send product"), true, () -> {
            if (selectedProduct == null || model.snapshot().posting) return;
            NativeThreadData.Product product = selectedProduct;
            setTool("");
            model.sendProduct(product);
        });
        productSend.setMinHeight(dp(44));
        LinearLayout.LayoutParams sendParams =
            new LinearLayout.LayoutParams(-1, -2);
        sendParams.topMargin = dp(4);
        toolsSlot.addView(productSend, sendParams);
        paintProducts(model.snapshot());
    }

    private void paintProducts(NativeThreadData.Snapshot snap) {
        if (productList == null) return;
        productStatus.setText(
            snap.productsFailure != null
                ? errorCopy(snap.productsFailure)
                : snap.productsLoading
                    ? copy("正在读取商品…", "Loading products…")
                    : snap.products != null && snap.products.items.isEmpty()
                        ? copy("暂无可分享的商品。", "No products available to share.")
                        : ""
        );
        productShopSelect.setEnabled(!snap.posting && !pickerShops.isEmpty());
        productQuery.setEnabled(!snap.posting);
        productSend.setEnabled(
            selectedProduct != null && !snap.posting && !snap.productsLoading
        );
        boolean enabled = !snap.posting && !snap.productsLoading;
        if (
            snap.products == paintedProducts
                && selectedProductId.equals(paintedProductSelection)
                && enabled == paintedProductsEnabled
                && snap.productsFailure == paintedProductsFailure
        ) return;
        boolean shopsChanged = snap.products != paintedProducts;
        paintedProducts = snap.products;
        paintedProductSelection = selectedProductId;
        paintedProductsEnabled = enabled;
        paintedProductsFailure = snap.productsFailure;
        productList.removeAllViews();
        NativeThreadData.Products page = snap.products;
        if (page != null) {
            if (shopsChanged) {
                productShop =
                    page.shopId == null ? "" : page.shopId;
                adoptingShop = true;
                pickerShops.clear();
                pickerShops.addAll(page.shops);
                List<String> shopNames = new ArrayList<String>();
                int shopSelection = 0;
                for (int i = 0; i < pickerShops.size(); i++) {
                    NativeThreadData.Shop shop = pickerShops.get(i);
                    shopNames.add(shop.title(route.chinese));
                    if (shop.id.equals(productShop)) shopSelection = i;
                }
                if (shopNames.isEmpty()) {
                    shopNames.add(copy("无可用店铺", "No shops"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    shopNames
                ) {
                    @Override
                    public View getDropDownView(int i, View reuse, ViewGroup parent) {
                        TextView row = text(
                            getItem(i),
                            16,
                            400,
                            strong,
                            22.4f
                        );
                        row.setMinimumHeight(dp(44));
                        row.setPadding(dp(12), dp(8), dp(12), dp(8));
                        row.setBackgroundColor(bg);
                        return row;
                    }

                    @Override
                    public View getView(int i, View reuse, ViewGroup parent) {
                        LinearLayout row = column(false);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setMinimumHeight(dp(44));
                        row.setPadding(dp(8), dp(4), dp(6), dp(4));
                        TextView label = text(
                            getItem(i),
                            16,
                            400,
                            strong,
                            22.4f
                        );
                        label.setSingleLine(true);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                        Icon chevron = glyph("back", muted);
                        chevron.setRotation(270);
                        row.addView(
                            chevron,
                            new LinearLayout.LayoutParams(dp(16), dp(20))
                        );
                        return row;
                    }
                };
                productShopSelect.setAdapter(adapter);
                productShopSelect.setSelection(shopSelection, false);
                adoptingShop = false;
            }
            for (NativeThreadData.Product product : page.items) {
                LinearLayout row = column(true);
                row.addView(
                    text(product.title(route.chinese), 14, 650, strong, 19.6f)
                );
                row.addView(
                    text(productPrice(product), 12, 500, muted, 16.2f)
                );
                row.setPadding(dp(8), dp(6), dp(8), dp(6));
                row.setMinimumHeight(dp(44));
                row.setBackground(product.id.equals(selectedProductId)
                    ? outline(bg, 8, yellow) : shape(bg, 8, false));
                row.setClickable(true);
                row.setFocusable(true);
                row.setOnClickListener(v -> {
                    selectedProduct = product;
                    selectedProductId = product.id;
                    paintProducts(model.snapshot());
                });
                row.setEnabled(!snap.posting && !snap.productsLoading);
                productList.addView(row);
            }
        }
        productList.addView(productStatus);
        if (
            page != null
                && page.before != null
                && snap.productsFailure == null
        ) {
            productList.addView(flat(
                copy("加载更多", "Load more"),
                () -> model.products(
                    productShop,
                    productQuery.getText().toString(),
                    true
                )
            ));
        }
        if (snap.productsFailure != null) {
            productList.addView(flat(
                copy("重试", "Retry"),
                () -> model.products(
                    productShop,
                    productQuery.getText().toString(),
                    false
                )
            ));
        }
        productShopSelect.setEnabled(!snap.posting && !pickerShops.isEmpty());
        productQuery.setEnabled(!snap.posting);
        productSend.setEnabled(
            selectedProduct != null && !snap.posting && !snap.productsLoading
        );
    }

    private void openMore() {
        NativeThreadData.Snapshot snap = model.snapshot();
        if (!snap.unlocked() || snap.posting || returning) return;
        hideKeyboard();
        setTool("");
        dismissMore();
        LinearLayout menu = column(true);
        menu.setPadding(dp(4), dp(4), dp(4), dp(4));
        menu.setBackground(shape(bg, 12, true));
        if (snap.has("chatHistory"))
            menu.addView(menuEntry(
                copy("搜索本会话", "Search conversation"),
                this::openSearch
            ));
        if (snap.has("chatFriends"))
            menu.addView(menuEntry(
                copy("扫码加好友", "Scan friend code"),
                () -> navigate("open-friend-scanner", null)
            ));
        if (snap.conversation.preferences != null)
            menu.addView(menuEntry(
                copy("会话设置", "Conversation settings"),
                this::openSettings
            ));
        if (snap.has("reports")) {
            menu.addView(menuEntry(
                copy("举报会话", "Report conversation"),
                () -> report(null)
            ));
            boolean canPick = false;
            for (NativeThreadData.Message item : snap.latest) {
                if (!item.own && item.reportable()) {
                    canPick = true;
                    break;
                }
            }
            View pick = menuEntry(
                copy("选择消息举报", "Report a message"),
                () -> setPicking(true)
            );
            pick.setEnabled(canPick && snap.historyMode.equals("latest"));
            menu.addView(pick);
        }
        menu.measure(
            MeasureSpec.makeMeasureSpec(
                Math.min(dp(250), getWidth() - dp(32)),
                MeasureSpec.AT_MOST
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        PopupWindow popup = new PopupWindow(
            menu,
            menu.getMeasuredWidth(),
            -2,
            true
        );
        moreMenu = popup;
        popup.setBackgroundDrawable(shape(bg, 12, true));
        popup.setOutsideTouchable(true);
        popup.setElevation(0);
        popup.setOnDismissListener(() -> {
            if (moreMenu == popup) moreMenu = null;
            scheduleRead();
        });
        popup.showAsDropDown(moreButton, 0, 0, Gravity.RIGHT);
        scheduleRead();
    }

    private View menuEntry(String label, Runnable action) {
        TextView entry = flat(label, () -> {
            dismissMore();
            action.run();
        });
        entry.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        entry.setPadding(dp(14), dp(8), dp(14), dp(8));
        entry.setTextColor(bodyInk);
        return entry;
    }

    private void dismissMore() {
        PopupWindow menu = moreMenu;
        moreMenu = null;
        if (menu != null) menu.dismiss();
    }

    private void setPicking(boolean next) {
        if (
            model != null
                && next
                && (
                    model.snapshot().posting
                        || !model.snapshot().historyMode.equals("latest")
                )
        ) return;
        picking = next;
        if (next) {
            hideKeyboard();
            setTool("");
        }
        rowsKey = "";
        if (pickBar != null) pickBar.setVisibility(next ? VISIBLE : GONE);
        if (model != null && content != null && model.snapshot().unlocked())
            paintMessages(model.snapshot());
    }

    private void report(String messageId) {
        if (model.snapshot().posting) return;
        JSONObject route = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            if (messageId != null) ids.put(messageId);
            route.put("messageIds", ids);
        } catch (JSONException ignored) {}
        navigate("report", route);
    }

    private void openProfile() {
        NativeThreadData.Snapshot snap = model.snapshot();
        NativeThreadData.Peer peer =
            snap.unlocked() ? snap.conversation.peer : null;
        if (peer != null && !returning) {
            model.openPeerProfile();
            restorePeerProfile(peer);
        }
    }

    private void restorePeerProfile(NativeThreadData.Peer peer) {
        hideKeyboard();
        setTool("");
        openOverlay("peer", copy("公开名片", "Public profile"));
        profileRestoring = true;
        drawProfile(peer);
        if (peer.shop != null) model.peerProducts(false);
    }

    private String peerKey(NativeThreadData.Peer peer) {
        return peer.displayName + '\u0000' + peer.avatarId + '\u0000' + peer.countryCode
            + '\u0000' + peer.bio + '\u0000' + peerOnline + '\u0000'
            + (peer.shop == null ? "" : peer.shop.id + '\u0000' + peer.shop.title(route.chinese));
    }

    private String profilePeerKey = "";
    private void drawProfile(NativeThreadData.Peer peer) {
        if (!overlayKind.equals("peer") || overlayBody == null) return;
        int scroll = overlayScroll.getScrollY();
        int serial = overlayVersion;
        profilePeerKey = peerKey(peer);
        overlayBody.removeAllViews();
        LinearLayout identity = column(false);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        View portrait = avatar(peer, 56);
        identity.addView(portrait, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout identityCopy = column(true);
        String name = peer.displayName.isEmpty()
            ? copy("会话", "Conversation")
            : peer.displayName;
        identityCopy.addView(text(name, 20, 700, strong, 26));
        if (!peer.countryCode.isEmpty()) {
            spaceAdd(
                identityCopy,
                text(country(peer.countryCode), 13, 500, muted, 16.9f),
                4
            );
        }
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1f);
        copyParams.leftMargin = dp(14);
        identity.addView(identityCopy, copyParams);
        overlayBody.addView(identity);
        View dot = portrait.findViewWithTag("no1-presence-dot");
        String visibleName = peer.displayName
            + (peer.countryCode.isEmpty() ? "" : " · " + country(peer.countryCode));
        NativePresence.describe(dot, identity, visibleName, route.chinese);
        if (!peer.bio.isEmpty()) {
            LinearLayout bio = profileSection(copy("公开简介", "Public bio"));
            spaceAdd(bio, text(peer.bio, 14, 400, bodyInk, 21f), 8);
            spaceAdd(overlayBody, bio, 20);
        }
        if (peer.shop != null) {
            LinearLayout shop = profileSection(copy("商户店铺", "Merchant shop"));
            spaceAdd(
                shop,
                profileItem(
                    peer.shop.title(route.chinese),
                    copy("查看店铺  ›", "View shop  ›"),
                    () -> {
                        if (currentPeerShop(peer.shop.id)) {
                            rememberProfilePosition();
                            navigate("open-shop", idFields(peer.shop.id));
                        }
                    }
                ),
                8
            );
            spaceAdd(overlayBody, shop, 20);
            peerProductsView = profileSection(copy("店铺商品", "Shop products"));
            spaceAdd(overlayBody, peerProductsView, 20);
            paintedPeerProducts = null;
            paintedPeerFailure = null;
            paintedPeerLoading = !model.peerProductsLoading();
            paintPeerProducts(peer);
        } else {
            peerProductsView = null;
        }
        if (!profileRestoring)
            model.setPeerProfileScroll(
                (double) scroll / getResources().getDisplayMetrics().density
            );
        restorePeerScroll(serial);
    }

    private boolean currentPeerShop(String shopId) {
        NativeThreadData.Snapshot snap = model.snapshot();
        return !closed
            && !returning
            && snap.unlocked()
            && model.peerProfileOpen()
            && snap.conversation.peer != null
            && snap.conversation.peer.shop != null
            && snap.conversation.peer.shop.id.equals(shopId);
    }

    private void rememberProfilePosition() {
        if (!overlayKind.equals("peer")
            || overlayScroll == null
            || profileRestoring) return;
        model.setPeerProfileScroll(
            (double) overlayScroll.getScrollY()
                / getResources().getDisplayMetrics().density
        );
    }

}
