/*
 * Builds the content of one SVIP privilege page from a privilege type number and a list of SVIP
 * tiers passed in the fragment arguments. onCreate reads both values, onCreateView inflates a
 * shell layout, and onViewCreated picks one setup method by type to fill its dynamic container.
 * Most setup methods keep only the tiers whose status flag for that privilege equals 1. They then
 * lay those tiers out as rows or grids, loading server images through Glide or SVGA and falling
 * back to bundled sample drawables. An empty tier list shows a loading message, and a list with no
 * active tiers shows a "no active" message.
 */
package com.calbetro.zagolive.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.SvipTierModel;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose whole state is the privilege type and tier list fixed at creation; every view is
 * rebuilt from those two fields each time onViewCreated runs.
 */
public class SvipPrivilegeFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back;
     * the two must stay in step.
     */
    private static final String ARG_TYPE = "privilege_type";
    private static final String ARG_SVIP_LIST = "svip_list";

    /**
     * Selects the page that onViewCreated builds: 0 through 8 each map to a setup method, and any
     * other value gets the placeholder text. It stays 0, the welcome page, when the fragment has
     * no arguments.
     */
    private int privilegeType = 0;
    /**
     * Starts as an empty list and onCreate only replaces it with a non-null list, so the setup
     * methods iterate it without a null pointer on that path.
     */
    private List<SvipTierModel> svipList = new ArrayList<>();

    /**
     * Factory that stores the type and tier list in the arguments Bundle rather than in fields, so
     * the framework can hand the same values back to onCreate when it recreates the fragment. The
     * list goes in as a Serializable, which is why the parameter is an ArrayList and not a plain
     * List.
     */
    public static SvipPrivilegeFragment newInstance(int privilegeType, ArrayList<SvipTierModel> svipList) {
        SvipPrivilegeFragment fragment = new SvipPrivilegeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, privilegeType);
        args.putSerializable(ARG_SVIP_LIST, svipList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the type and list from the arguments before any view work; onViewCreated depends on
     * these fields already being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            privilegeType = getArguments().getInt(ARG_TYPE);
            // The Bundle returns a plain Serializable, so this cast is unchecked. A missing key
            // gives null, which the next check skips so the empty default list survives.
            List<SvipTierModel> list = (List<SvipTierModel>) getArguments().getSerializable(ARG_SVIP_LIST);
            if (list != null) {
                svipList = list;
            }
        }
    }

    /**
     * Inflates only the shell; all privilege content is added later in onViewCreated, once the
     * view exists and its container can be found.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_svip_privilege, container, false);
    }

    /**
     * Dispatches on privilegeType to one builder, each of which appends a single card view to the
     * shared container.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout dynamicContainer = view.findViewById(R.id.dynamicContentContainerId);
        // Clears any children the layout declares inside the container so that only the card built
        // below is shown.
        dynamicContainer.removeAllViews();

        if (privilegeType == 0) {
            setupWelcomeMessagesLayout(dynamicContainer);
        } else if (privilegeType == 1) {
            setupMedalsLayout(dynamicContainer);
        } else if (privilegeType == 2) {
            setupSpecialIconsLayout(dynamicContainer);
        } else if (privilegeType == 3) {
            setupExclusiveFramesLayout(dynamicContainer);
        } else if (privilegeType == 4) {
            setupProfilePagesLayout(dynamicContainer);
        } else if (privilegeType == 5) {
            setupExclusiveMountsLayout(dynamicContainer);
        } else if (privilegeType == 6) {
            setupSpecialBadgesLayout(dynamicContainer);
        } else if (privilegeType == 7) {
            setupPersonalDecorationsLayout(dynamicContainer);
        } else if (privilegeType == 8) {
            setupRoomFramesLayout(dynamicContainer);
        } else {
            setupPlaceholderLayout(dynamicContainer);
        }
    }

    /**
     * Builds the welcome-messages card with one row per tier whose welcome status is 1. Each row
     * shows fixed sample name text coloured with that tier's welcome colour.
     */
    private void setupWelcomeMessagesLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View welcomeCard = inflater.inflate(R.layout.layout_svip_welcome_messages, container, false);

        LinearLayout welcomeListContainer = welcomeCard.findViewById(R.id.welcomeListContainerId);
        welcomeListContainer.removeAllViews();

        // An empty tier list is treated as data still loading, not as having no welcome messages,
        // so the two cases show different messages.
        if (svipList == null || svipList.isEmpty()) {
            showNoPrivilegesMessage(welcomeListContainer, "Loading SVIP tiers data from server...");
        } else {
            boolean hasActiveWelcome = false;

            // Add a row for each tier whose welcome message status = 1
            for (SvipTierModel tier : svipList) {
                // Only status 1 counts as active; any other value, such as 0 or 2, leaves the tier
                // out with no row.
                if (tier.getWelcomeMessageStatus() == 1) {
                    hasActiveWelcome = true;
                    View row = inflater.inflate(R.layout.item_svip_welcome_row, welcomeListContainer, false);

                    TextView userNameVal = row.findViewById(R.id.usernameTextId);
                    userNameVal.setText("xxxxxxxx"); // User's name is maintained as static design boilerplate

                    // The colour string may arrive with or without a leading '#'. A null or blank
                    // value skips parsing and uses the gold default directly.
                    String rawColor = tier.getWelcomeMessageColor();
                    if (rawColor != null && !rawColor.trim().isEmpty()) {
                        try {
                            String colorStr = rawColor;
                            // Color.parseColor needs a leading '#', so a bare hex such as "FF8800"
                            // becomes "#FF8800". A value that is still invalid after this, like
                            // "#GG0000", throws IllegalArgumentException and lands in the gold
                            // fallback.
                            if (!colorStr.startsWith("#")) {
                                colorStr = "#" + colorStr;
                            }
                            userNameVal.setTextColor(Color.parseColor(colorStr));
                        } catch (IllegalArgumentException e) {
                            // Fallback to default gold
                            userNameVal.setTextColor(Color.parseColor("#FEFBB7"));
                        }
                    } else {
                        // Fallback to default gold color
                        userNameVal.setTextColor(Color.parseColor("#FEFBB7"));
                    }

                    welcomeListContainer.addView(row);
                }
            }

            // Tracks whether any row was added, so a non-empty list with every welcome status off
            // shows a message instead of an empty card.
            if (!hasActiveWelcome) {
                showNoPrivilegesMessage(welcomeListContainer, "No active welcome messages defined on server.");
            }
        }

        // The card joins the page only after its inner list is complete, whichever of the three
        // branches ran.
        container.addView(welcomeCard);
    }

    /**
     * Appends a centred, full-width, semi-transparent white notice to the given container. Every
     * builder that reads svipList uses it for both the loading and the empty case.
     */
    private void showNoPrivilegesMessage(LinearLayout container, String message) {
        TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(20);
        tv.setLayoutParams(params);
        tv.setText(message);
        // The "#80" prefix is the alpha byte, giving the text about half opacity so the notice
        // reads as secondary.
        tv.setTextColor(Color.parseColor("#80FFFFFF"));
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setTextSize(14f);
        container.addView(tv);
    }

    /**
     * Shows a bold two-line label for a type with no dedicated builder. The label is the privilege
     * name, or "Unknown Privilege" when no case matches, followed by "Privilege Detail Page"; type
     * 9, for example, shows "Unknown Privilege".
     */
    private void setupPlaceholderLayout(LinearLayout container) {
        TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The large 150dp top margin pushes the label down into the body of the page instead of
        // against its top.
        params.topMargin = dp(150);
        tv.setLayoutParams(params);
        tv.setTextSize(18f);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(android.view.Gravity.CENTER);

        String privilegeName = "Unknown Privilege";
        switch (privilegeType) {
            case 1:
                privilegeName = "Special Medal";
                break;
            case 2:
                privilegeName = "Special Icon";
                break;
            case 3:
                privilegeName = "Exclusive Frame";
                break;
            case 4:
                privilegeName = "Special Profile Page";
                break;
            case 5:
                privilegeName = "Exclusive Vehicle";
                break;
            case 6:
                privilegeName = "Special Badge";
                break;
            case 7:
                privilegeName = "Personal Decoration";
                break;
            case 8:
                privilegeName = "Room Frame";
                break;
        }

        // The newline splits the label onto two lines, the name above the fixed caption.
        tv.setText(privilegeName + "\nPrivilege Detail Page");
        container.addView(tv);
    }

    /**
     * Builds the special-medals card as a two-column grid of tiers whose medal status is 1. With
     * five active tiers the loop runs for i = 0, 2 and 4, giving three rows, and the last row
     * holds tier 4 on the left and a blank spacer on the right.
     */
    private void setupMedalsLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View medalsCard = inflater.inflate(R.layout.layout_svip_medals, container, false);
        LinearLayout gridContainer = medalsCard.findViewById(R.id.medalGridContainerId);
        gridContainer.removeAllViews();

        if (svipList == null || svipList.isEmpty()) {
            showNoPrivilegesMessage(gridContainer, "Loading SVIP tiers data from server...");
        } else {
            // Filter tiers with status = 1
            java.util.List<SvipTierModel> activeTiers = new java.util.ArrayList<>();
            // The filtered list is built first so grid positions and fallback image indexes come
            // from the active tiers alone; skipped tiers leave no gaps.
            for (SvipTierModel tier : svipList) {
                if (tier.getSpecialMedalStatus() == 1) {
                    activeTiers.add(tier);
                }
            }

            // Separates "no tiers at all", handled above, from "tiers exist but none has the medal
            // enabled".
            if (activeTiers.isEmpty()) {
                showNoPrivilegesMessage(gridContainer, "No active special medals defined on server.");
            } else {
                // Group them in rows of 2, left aligned
                for (int i = 0; i < activeTiers.size(); i += 2) {
                    // Each row is its own horizontal LinearLayout so the two cards can share its
                    // width through weights.
                    LinearLayout rowLayout = new LinearLayout(getContext());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Only rows after the first get a 15dp top gap, so the first row sits flush
                    // with the top of the grid.
                    if (i > 0) {
                        rowParams.topMargin = dp(15);
                    }
                    rowLayout.setLayoutParams(rowParams);
                    // With a weight sum of 2 and each child at weight 1, each column takes half
                    // the width left after margins.
                    rowLayout.setWeightSum(2f);

                    // Left Medal (35dp padding on left, 10dp gap on the right)
                    View leftCard = createMedalItem(inflater, rowLayout, activeTiers.get(i), i, true);
                    rowLayout.addView(leftCard);

                    // Right Medal (10dp gap on left, 35dp padding on right) OR placeholder if not available
                    if (i + 1 < activeTiers.size()) {
                        View rightCard = createMedalItem(inflater, rowLayout, activeTiers.get(i + 1), i + 1, false);
                        rowLayout.addView(rightCard);
                    } else {
                        // Add empty placeholder with same weights and margins to keep left alignment
                        View placeholder = new View(getContext());
                        // The spacer copies a right card's width, weight, 120dp height and
                        // 10dp/35dp margins. This keeps a lone left medal at half width in the
                        // left column instead of stretching across the row.
                        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
                                0, dp(120), 1f);
                        placeholderParams.leftMargin = dp(10);
                        placeholderParams.rightMargin = dp(35);
                        placeholder.setLayoutParams(placeholderParams);
                        rowLayout.addView(placeholder);
                    }

                    // Rows are appended in loop order, so the grid reads left to right, top to
                    // bottom in filtered-list order.
                    gridContainer.addView(rowLayout);
                }
            }
        }

        // The medals card is added to the page only after every row has been appended to its grid.
        container.addView(medalsCard);
    }

    /**
     * Inflates one medal cell, forces it into a weighted half-row slot and loads the tier's medal
     * image. The index is the tier's position in the filtered list, and it picks the fallback
     * drawable.
     */
    private View createMedalItem(LayoutInflater inflater, ViewGroup parent, SvipTierModel tier, int index, boolean isLeft) {
        View item = inflater.inflate(R.layout.item_svip_medal_grid_item, parent, false);

        // Update weights and margins (35dp left-margin padding on left, 10dp gap on right, etc.)
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
        // Inflating with a parent and attachToRoot false normally yields params from the parent's
        // type. Both branches end with width 0, height 120dp and weight 1, so the row's weight sum
        // controls the width.
        if (params == null) {
            params = new LinearLayout.LayoutParams(0, dp(120), 1f);
        } else {
            params.width = 0;
            params.height = dp(120);
            params.weight = 1f;
        }
        // Left cards get 35dp outside and 10dp inside, right cards the mirror image, so a row has
        // 35dp page edges and a 20dp gap between its two cards.
        if (isLeft) {
            params.leftMargin = dp(35);
            params.rightMargin = dp(10);
        } else {
            params.leftMargin = dp(10);
            params.rightMargin = dp(35);
        }
        item.setLayoutParams(params);

        ImageView img = item.findViewById(R.id.medalImgId);

        // A null or whitespace-only image name shows the bundled fallback at once and makes no
        // network request.
        String rawImage = tier.getSpecialMedalGiftImage();
        int fallbackDrawable = getMedalFallbackDrawable(index);

        if (rawImage == null || rawImage.trim().isEmpty()) {
            img.setImageResource(fallbackDrawable);
        } else {
            // The server sends a relative image name, which is appended directly to the uploads
            // base URL.
            String fullUrl = ApiClient.UPLOADS_URL + rawImage;
            // Glide.with(this) ties the request to the fragment lifecycle. The same fallback is
            // shown while loading and again if the load fails, so the cell never stays empty.
            Glide.with(this)
                    .load(fullUrl)
                    .placeholder(fallbackDrawable)
                    .error(fallbackDrawable)
                    .into(img);
        }

        return item;
    }

    /**
     * Maps a filtered-list position to one of six bundled medal images in a repeating cycle.
     */
    private int getMedalFallbackDrawable(int index) {
        // Position 7 gives 7 % 6 = 1, plus 1 is 2, so image 2. For the non-negative positions
        // passed here the result is always 1 to 6.
        int cycleIndex = (index % 6) + 1;
        switch (cycleIndex) {
            case 1:
                return R.drawable.special_medal_image_1;
            case 2:
                return R.drawable.special_medal_image_2;
            case 3:
                return R.drawable.special_medal_image_3;
            case 4:
                return R.drawable.special_medal_image_4;
            case 5:
                return R.drawable.special_medal_image_5;
            case 6:
                return R.drawable.special_medal_image_6;
            default:
                return R.drawable.special_medal_image_1;
        }
    }

    /**
     * Builds the special-icons card in rows of three, one inflated row layout per three
     * icon-status-1 tiers. With four active tiers, row one fills all three columns and row two
     * shows only its first.
     */
    private void setupSpecialIconsLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View iconsCard = inflater.inflate(R.layout.layout_svip_special_icons, container, false);
        LinearLayout iconListContainer = iconsCard.findViewById(R.id.speacialIconsArea);
        iconListContainer.removeAllViews();

        if (svipList == null || svipList.isEmpty()) {
            showNoPrivilegesMessage(iconListContainer, "Loading SVIP tiers data from server...");
        } else {
            // Filter tiers with status = 1
            java.util.List<SvipTierModel> activeTiers = new java.util.ArrayList<>();
            for (SvipTierModel tier : svipList) {
                if (tier.getSpecialIconStatus() == 1) {
                    activeTiers.add(tier);
                }
            }

            if (activeTiers.isEmpty()) {
                showNoPrivilegesMessage(iconListContainer, "No active special icons defined on server.");
            } else {
                // Group them in rows of 3, left aligned
                for (int i = 0; i < activeTiers.size(); i += 3) {
                    // Each row is inflated from a layout that already contains three fixed image
                    // slots, so this grid sets no weights or margins in code.
                    View rowItem = inflater.inflate(R.layout.item_svip_icon_row, iconListContainer, false);

                    ImageView col1 = rowItem.findViewById(R.id.icon1Id);
                    ImageView col2 = rowItem.findViewById(R.id.icon2Id);
                    ImageView col3 = rowItem.findViewById(R.id.icon3Id);

                    // Column 1 always has a tier, because the loop runs only while i is below the
                    // list size.
                    loadSpecialIcon(col1, activeTiers.get(i), i);

                    if (i + 1 < activeTiers.size()) {
                        loadSpecialIcon(col2, activeTiers.get(i + 1), i + 1);
                    } else {
                        // INVISIBLE instead of GONE keeps the empty slot's space, so the remaining
                        // icons stay in their left-aligned columns.
                        col2.setVisibility(View.INVISIBLE);
                    }

                    if (i + 2 < activeTiers.size()) {
                        loadSpecialIcon(col3, activeTiers.get(i + 2), i + 2);
                    } else {
                        col3.setVisibility(View.INVISIBLE);
                    }

                    iconListContainer.addView(rowItem);
                }
            }
        }

        container.addView(iconsCard);
    }

    /**
     * Loads one tier's special icon into a slot, using the position-based fallback when the tier
     * has no image and as the Glide placeholder and error image.
     */
    private void loadSpecialIcon(ImageView imageView, SvipTierModel tier, int index) {
        String rawImage = tier.getSpecialIconGiftImage();
        int fallbackDrawable = getSpecialIconFallbackDrawable(index);

        if (rawImage == null || rawImage.trim().isEmpty()) {
            imageView.setImageResource(fallbackDrawable);
        } else {
            String fullUrl = ApiClient.UPLOADS_URL + rawImage;
            Glide.with(this)
                    .load(fullUrl)
                    .placeholder(fallbackDrawable)
                    .error(fallbackDrawable)
                    .into(imageView);
        }
    }

    /**
     * Builds the exclusive-frames card as a three-column grid. Each cell puts a frame over a
     * profile picture, and empty trailing columns are filled with weighted spacers.
     */
    private void setupExclusiveFramesLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View framesCard = inflater.inflate(R.layout.layout_svip_exclusive_frames, container, false);
        LinearLayout gridContainer = framesCard.findViewById(R.id.frameGridContainerId);
        gridContainer.removeAllViews();

        if (svipList == null || svipList.isEmpty()) {
            showNoPrivilegesMessage(gridContainer, "Loading SVIP tiers data from server...");
        } else {
            // Filter tiers with status = 1
            java.util.List<SvipTierModel> activeTiers = new java.util.ArrayList<>();
            for (SvipTierModel tier : svipList) {
                if (tier.getExclusiveFrameStatus() == 1) {
                    activeTiers.add(tier);
                }
            }

            if (activeTiers.isEmpty()) {
                showNoPrivilegesMessage(gridContainer, "No active exclusive frames defined on server.");
            } else {
                // Group them in rows of 3
                for (int i = 0; i < activeTiers.size(); i += 3) {
                    // Rows are built in code with a weight sum of 3, and each real cell or spacer
                    // takes one share.
                    LinearLayout rowLayout = new LinearLayout(getContext());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) {
                        rowParams.topMargin = dp(10);
                    }
                    rowLayout.setLayoutParams(rowParams);
                    // Rows after the first get a 10dp top gap, a tighter spacing than the medal
                    // grid uses.
                    rowLayout.setWeightSum(3f);

                    // Column 1
                    View col1 = createFrameItem(inflater, rowLayout, activeTiers.get(i), i, 0);
                    rowLayout.addView(col1);

                    // Column 2 or placeholder
                    if (i + 1 < activeTiers.size()) {
                        View col2 = createFrameItem(inflater, rowLayout, activeTiers.get(i + 1), i + 1, 1);
                        rowLayout.addView(col2);
                    } else {
                        // The zero-width, weight-1 spacer holds a third of the row, so a lone
                        // frame keeps its column width instead of filling the row.
                        View placeholder = new View(getContext());
                        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        placeholder.setLayoutParams(placeholderParams);
                        rowLayout.addView(placeholder);
                    }

                    // Column 3 or placeholder
                    if (i + 2 < activeTiers.size()) {
                        View col3 = createFrameItem(inflater, rowLayout, activeTiers.get(i + 2), i + 2, 2);
                        rowLayout.addView(col3);
                    } else {
                        View placeholder = new View(getContext());
                        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        placeholder.setLayoutParams(placeholderParams);
                        rowLayout.addView(placeholder);
                    }

                    gridContainer.addView(rowLayout);
                }
            }
        }

        container.addView(framesCard);
    }

    /**
     * Builds one frame cell. The profile picture comes from the signed-in user's stored image, or
     * a sample chosen by column. The frame plays as a looping SVGA animation when its file name
     * ends in .svga and otherwise loads as a still image. Unlike createRoomFrameItem, it keeps the
     * layout params from inflation unchanged.
     */
    private View createFrameItem(LayoutInflater inflater, ViewGroup parent, SvipTierModel tier, int index, int colIndex) {
        View item = inflater.inflate(R.layout.item_svip_frame_grid_item, parent, false);

        ImageView profileImg = item.findViewById(R.id.profileImgId);
        ImageView frameImg = item.findViewById(R.id.frameImgId);
        SVGAImageView frameSvgaImg = item.findViewById(R.id.frameSvgaImgId);

        // Alternate profile picture (1, 2, 3) for illustration based on column
        int profileRes = R.drawable.friends_profile_semple_img_1;
        // Columns 0, 1 and 2 map to sample images 1, 2 and 3, so neighbouring cells show different
        // faces when the user has no image.
        if (colIndex == 1) profileRes = R.drawable.friends_profile_semple_img_2;
        else if (colIndex == 2) profileRes = R.drawable.friends_profile_semple_img_3;

        // Show the user's own profile image when available, otherwise the sample illustration
        String userImage = com.calbetro.zagolive.utils.TokenManager.getInstance(getContext()).getUserImage();
        // A null or blank stored image shows the column's sample directly without a network
        // request.
        if (userImage == null || userImage.trim().isEmpty()) {
            profileImg.setImageResource(profileRes);
        } else {
            // A stored value starting with "http" is used as a full URL. Anything else is treated
            // as a name under the uploads base URL.
            String fullUrl = userImage.startsWith("http") ? userImage : ApiClient.UPLOADS_URL + userImage;
            Glide.with(this)
                    .load(fullUrl)
                    .placeholder(profileRes)
                    .error(profileRes)
                    .into(profileImg);
        }

        // Frame image, falling back to a sample frame cycled by index
        String rawImage = tier.getExclusiveFrameGiftImage();
        // The fallback cycles by filtered position through four sample frames. It is used only on
        // the still-image path below.
        int fallbackDrawable = getFrameFallbackDrawable(index);

        // The extension check is case-insensitive, so "Frame.SVGA" also plays as an animation. A
        // null name is a still image, handled by the blank check below.
        boolean isSvga = rawImage != null && rawImage.toLowerCase().endsWith(".svga");

        // Exactly one of the two frame views is visible. GONE removes the unused one from layout
        // so it cannot overlap the other.
        if (isSvga) {
            frameImg.setVisibility(View.GONE);
            frameSvgaImg.setVisibility(View.VISIBLE);

            String fullUrl = ApiClient.UPLOADS_URL + rawImage;
            // SVGA loading goes through the app's shared manager instead of Glide. The fallback
            // drawable is not applied on this path.
            com.calbetro.zagolive.utils.SVGAManager.getInstance(item.getContext()).playAnimation(
                    fullUrl,
                    frameSvgaImg,
                    null,
                    true, // loop
                    false,
                    null
            );
        } else {
            frameImg.setVisibility(View.VISIBLE);
            frameSvgaImg.setVisibility(View.GONE);

            // A non-SVGA name that is null or blank shows the sample frame; otherwise Glide loads
            // it with the same sample as placeholder and error image.
            if (rawImage == null || rawImage.trim().isEmpty()) {
                frameImg.setImageResource(fallbackDrawable);
            } else {
                String fullUrl = ApiClient.UPLOADS_URL + rawImage;
                Glide.with(this)
                        .load(fullUrl)
                        .placeholder(fallbackDrawable)
                        .error(fallbackDrawable)
                        .into(frameImg);
            }
        }

        return item;
    }

    /**
     * Shared by exclusive frames and room frames; maps a position to one of four bundled frame
     * samples.
     */
    private int getFrameFallbackDrawable(int index) {
        // Position 5 gives 5 % 4 = 1, plus 1 is 2, so exclusive_frame_image_2. Positions 0, 4 and
        // 8 all give image 1.
        int cycleIndex = (index % 4) + 1;
        switch (cycleIndex) {
            case 1:
                return R.drawable.exclusive_frame_image_1;
            case 2:
                return R.drawable.exclusive_frame_image_2;
            case 3:
                return R.drawable.exclusive_frame_image_3;
            case 4:
                return R.drawable.exclusive_frame_image_4;
            default:
                return R.drawable.exclusive_frame_image_1;
        }
    }

    /**
     * Maps a filtered icon position to one of five bundled icon samples.
     */
    private int getSpecialIconFallbackDrawable(int index) {
        // Position 7 gives 7 % 5 = 2, plus 1 is 3, so special_icon_image_3. The cycle restarts
        // every five positions.
        int cycleIndex = (index % 5) + 1;
        switch (cycleIndex) {
            case 1:
                return R.drawable.special_icon_image_1;
            case 2:
                return R.drawable.special_icon_image_2;
            case 3:
                return R.drawable.special_icon_image_3;
            case 4:
                return R.drawable.special_icon_image_4;
            case 5:
                return R.drawable.special_icon_image_5;
            default:
                return R.drawable.special_icon_image_1;
        }
    }

    /**
     * Builds one preview row per tier whose profile-page status is 1, showing the tier's level
     * name and its profile-page colour on the home, badge, follow and chat elements.
     */
    private void setupProfilePagesLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View profilePagesCard = inflater.inflate(R.layout.layout_svip_profile_pages, container, false);
        LinearLayout pageListContainer = profilePagesCard.findViewById(R.id.profilePageListContainerId);
        pageListContainer.removeAllViews();

        if (svipList == null || svipList.isEmpty()) {
            showNoPrivilegesMessage(pageListContainer, "Loading SVIP tiers data from server...");
        } else {
            // Filter tiers with status = 1
            java.util.List<SvipTierModel> activeTiers = new java.util.ArrayList<>();
            for (SvipTierModel tier : svipList) {
                if (tier.getSpecialProfilePageStatus() == 1) {
                    activeTiers.add(tier);
                }
            }

            if (activeTiers.isEmpty()) {
                showNoPrivilegesMessage(pageListContainer, "No active special profile pages defined on server.");
            } else {
                // Add a row for each active tier
                for (int i = 0; i < activeTiers.size(); i++) {
                    // Unlike the grids, this list has one row per tier, so the loop steps by 1 and
                    // needs no placeholders.
                    SvipTierModel tier = activeTiers.get(i);
                    View pageItem = inflater.inflate(R.layout.item_svip_profile_page_row, pageListContainer, false);

                    android.widget.TextView svipLevelName = pageItem.findViewById(R.id.svipLevelNameId);
                    View homeBorderArea = pageItem.findViewById(R.id.homeBorderAreaId);
                    View svipBorderArea = pageItem.findViewById(R.id.svipBorderAreaId);
                    View followBorderArea = pageItem.findViewById(R.id.followBorderAreaId);
                    View chatBorderArea = pageItem.findViewById(R.id.chatBorderAreaId);
                    android.widget.ImageView chatIcon = pageItem.findViewById(R.id.chatIconId);
                    android.widget.TextView chatText = pageItem.findViewById(R.id.chatTextId);

                    // Assign SVIP level name
                    if (svipLevelName != null) {
                        // The null check lets a row layout without this text view still be used;
                        // the name is then simply not shown.
                        svipLevelName.setText(tier.getSvipLevel());
                    }

                    // Read color
                    String rawColor = tier.getSpecialProfilePageColor();
                    // A null or blank colour falls back to the fixed gold-brown value, so every
                    // row gets some tint.
                    if (rawColor == null || rawColor.trim().isEmpty()) {
                        // Default color
                        rawColor = "#CB951B";
                    }
                    // The '#' is added after the default is chosen; the default already has one
                    // and is left unchanged.
                    if (!rawColor.startsWith("#")) {
                        rawColor = "#" + rawColor;
                    }

                    // The parse happens before any view is tinted, so a bad color applies no tint
                    // at all and the row keeps its layout colors. As on the welcome page, a '#'
                    // is added to a bare hex value before parsing. The row is
                    // still added either way.
                    try {
                        int parsedColor = android.graphics.Color.parseColor(rawColor);

                        // Apply color to Home Border Area Background with solid white border
                        if (homeBorderArea instanceof com.google.android.material.card.MaterialCardView) {
                            com.google.android.material.card.MaterialCardView homeCard =
                                    (com.google.android.material.card.MaterialCardView) homeBorderArea;
                            homeCard.setCardBackgroundColor(parsedColor);
                            homeCard.setStrokeColor(android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE));
                        }

                        // Apply color to SVIP Badge Background with solid white border
                        if (svipBorderArea instanceof com.google.android.material.card.MaterialCardView) {
                            com.google.android.material.card.MaterialCardView badgeCard =
                                    (com.google.android.material.card.MaterialCardView) svipBorderArea;
                            badgeCard.setCardBackgroundColor(parsedColor);
                            badgeCard.setStrokeColor(android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE));
                        }

                        // Apply color to Follow Border Area Background with solid white border
                        if (followBorderArea instanceof com.google.android.material.card.MaterialCardView) {
                            com.google.android.material.card.MaterialCardView followCard =
                                    (com.google.android.material.card.MaterialCardView) followBorderArea;
                            followCard.setCardBackgroundColor(parsedColor);
                            followCard.setStrokeColor(android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE));
                        }

                        // Chat button: white background with the tier color as border
                        if (chatBorderArea instanceof com.google.android.material.card.MaterialCardView) {
                            com.google.android.material.card.MaterialCardView chatCard =
                                    (com.google.android.material.card.MaterialCardView) chatBorderArea;
                            // The chat card reverses the scheme used above: white fill with the
                            // tier colour as its stroke, instead of tier fill with a white stroke.
                            chatCard.setCardBackgroundColor(android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE));
                            chatCard.setStrokeColor(android.content.res.ColorStateList.valueOf(parsedColor));
                        }

                        // Tint chat icon and chat text matching the active tier color
                        if (chatIcon != null) {
                            // Tinting the chat icon and text with the tier colour makes them
                            // readable on the white chat card.
                            chatIcon.setColorFilter(parsedColor);
                        }
                        if (chatText != null) {
                            chatText.setTextColor(parsedColor);
                        }
                    } catch (Exception e) {
                        // The catch covers everything inside the try, so a failure while styling
                        // one row only logs a stack trace and the loop goes on to the next tier.
                        e.printStackTrace();
                    }

                    // The row is added whether or not styling succeeded, so the row count always
                    // equals the number of active tiers.
                    pageListContainer.addView(pageItem);
                }
            }
        }
        container.addView(profilePagesCard);
    }

    /**
     * Shows a fixed mounts layout; this page reads nothing from the tier list and shows no loading
     * or empty message.
     */
    private void setupExclusiveMountsLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View mountsCard = inflater.inflate(R.layout.layout_svip_mounts, container, false);
        container.addView(mountsCard);
    }

    /**
     * Builds the special-badges card in rows of four slots, one inflated row layout per four tiers
     * whose exclusive badge status is 1. With six active tiers there are two rows, and the second
     * hides its last two slots.
     */
    private void setupSpecialBadgesLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View badgesCard = inflater.inflate(R.layout.layout_svip_special_badges, container, false);
        LinearLayout gridContainer = badgesCard.findViewById(R.id.badgeGridContainerId);
        gridContainer.removeAllViews();

        if (svipList == null || svipList.isEmpty()) {
            showNoPrivilegesMessage(gridContainer, "Loading SVIP tiers data from server...");
        } else {
            // Filter tiers with status = 1
            java.util.List<SvipTierModel> activeTiers = new java.util.ArrayList<>();
            for (SvipTierModel tier : svipList) {
                if (tier.getExclusiveBadgeStatus() == 1) {
                    activeTiers.add(tier);
                }
            }

            if (activeTiers.isEmpty()) {
                showNoPrivilegesMessage(gridContainer, "No active special badges defined on server.");
            } else {
                // Group them in rows of 4, left aligned
                for (int i = 0; i < activeTiers.size(); i += 4) {
                    // The row layout supplies the four badge slots, so column sizing comes from
                    // the layout file and not from code.
                    View rowItem = inflater.inflate(R.layout.item_svip_badge_row, gridContainer, false);

                    android.widget.ImageView col1 = rowItem.findViewById(R.id.badge1Id);
                    android.widget.ImageView col2 = rowItem.findViewById(R.id.badge2Id);
                    android.widget.ImageView col3 = rowItem.findViewById(R.id.badge3Id);
                    android.widget.ImageView col4 = rowItem.findViewById(R.id.badge4Id);

                    // The first slot always has a tier, because i stays below the list size.
                    loadSpecialBadge(col1, activeTiers.get(i), i);

                    if (i + 1 < activeTiers.size()) {
                        loadSpecialBadge(col2, activeTiers.get(i + 1), i + 1);
                    } else {
                        col2.setVisibility(View.INVISIBLE);
                    }

                    if (i + 2 < activeTiers.size()) {
                        loadSpecialBadge(col3, activeTiers.get(i + 2), i + 2);
                    } else {
                        col3.setVisibility(View.INVISIBLE);
                    }

                    // Each later slot is filled only when its tier exists; otherwise it is made
                    // INVISIBLE so earlier badges keep their column positions.
                    if (i + 3 < activeTiers.size()) {
                        loadSpecialBadge(col4, activeTiers.get(i + 3), i + 3);
                    } else {
                        col4.setVisibility(View.INVISIBLE);
                    }

                    gridContainer.addView(rowItem);
                }
            }
        }

        container.addView(badgesCard);
    }

    /**
     * Loads one tier's exclusive badge image, or the position-based sample when the name is blank.
     * The sample also covers loading and failure.
     */
    private void loadSpecialBadge(ImageView imageView, SvipTierModel tier, int index) {
        String rawImage = tier.getExclusiveBadgeGiftImage();
        int fallbackDrawable = getBadgeFallbackDrawable(index);

        if (rawImage == null || rawImage.trim().isEmpty()) {
            imageView.setImageResource(fallbackDrawable);
        } else {
            String fullUrl = ApiClient.UPLOADS_URL + rawImage;
            Glide.with(this)
                    .load(fullUrl)
                    .placeholder(fallbackDrawable)
                    .error(fallbackDrawable)
                    .into(imageView);
        }
    }

    /**
     * Maps a filtered badge position to one of nine bundled badge samples.
     */
    private int getBadgeFallbackDrawable(int index) {
        // Position 10 gives 10 % 9 = 1, plus 1 is 2, so sample image 2. Positions 0 to 8 each get
        // their own image.
        int cycleIndex = (index % 9) + 1;
        switch (cycleIndex) {
            case 1:
                return R.drawable.svip_special_badge_semple_image_1;
            case 2:
                return R.drawable.svip_special_badge_semple_image_2;
            case 3:
                return R.drawable.svip_special_badge_semple_image_3;
            case 4:
                return R.drawable.svip_special_badge_semple_image_4;
            case 5:
                return R.drawable.svip_special_badge_semple_image_5;
            case 6:
                return R.drawable.svip_special_badge_semple_image_6;
            case 7:
                return R.drawable.svip_special_badge_semple_image_7;
            case 8:
                return R.drawable.svip_special_badge_semple_image_8;
            case 9:
                return R.drawable.svip_special_badge_semple_image_9;
            default:
                return R.drawable.svip_special_badge_semple_image_1;
        }
    }

    /**
     * Shows a fixed personal-decorations layout that reads nothing from the tier list.
     */
    private void setupPersonalDecorationsLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View decorationsCard = inflater.inflate(R.layout.layout_svip_personal_decorations, container, false);
        container.addView(decorationsCard);
    }

    /**
     * Builds the room-frames card as a three-column grid of tiers whose room frame status is 1,
     * with the same row spacing and weighted spacers as the exclusive-frames grid but frame-only
     * cells.
     */
    private void setupRoomFramesLayout(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View framesCard = inflater.inflate(R.layout.layout_svip_room_frames, container, false);
        LinearLayout gridContainer = framesCard.findViewById(R.id.roomFrameGridContainerId);
        gridContainer.removeAllViews();

        if (svipList == null || svipList.isEmpty()) {
            showNoPrivilegesMessage(gridContainer, "Loading SVIP tiers data from server...");
        } else {
            // Filter tiers with status = 1
            java.util.List<SvipTierModel> activeTiers = new java.util.ArrayList<>();
            for (SvipTierModel tier : svipList) {
                if (tier.getRoomFrameStatus() == 1) {
                    activeTiers.add(tier);
                }
            }

            if (activeTiers.isEmpty()) {
                showNoPrivilegesMessage(gridContainer, "No active room frames defined on server.");
            } else {
                // Group them in rows of 3, left aligned
                for (int i = 0; i < activeTiers.size(); i += 3) {
                    // Each row is a code-built horizontal layout whose weight sum of 3 matches the
                    // three weight-1 children always added below.
                    LinearLayout rowLayout = new LinearLayout(getContext());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) {
                        rowParams.topMargin = dp(10);
                    }
                    rowLayout.setLayoutParams(rowParams);
                    // Whether a column holds a frame or a spacer, it gets one share of the three,
                    // so the grid columns line up from row to row.
                    rowLayout.setWeightSum(3f);

                    // Column 1
                    View col1 = createRoomFrameItem(inflater, rowLayout, activeTiers.get(i), i);
                    rowLayout.addView(col1);

                    // Column 2 or placeholder
                    if (i + 1 < activeTiers.size()) {
                        View col2 = createRoomFrameItem(inflater, rowLayout, activeTiers.get(i + 1), i + 1);
                        rowLayout.addView(col2);
                    } else {
                        // A spacer with zero width and weight 1 takes the place of a missing frame
                        // so the last row stays left aligned.
                        View placeholder = new View(getContext());
                        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        placeholder.setLayoutParams(placeholderParams);
                        rowLayout.addView(placeholder);
                    }

                    // Column 3 or placeholder
                    if (i + 2 < activeTiers.size()) {
                        View col3 = createRoomFrameItem(inflater, rowLayout, activeTiers.get(i + 2), i + 2);
                        rowLayout.addView(col3);
                    } else {
                        View placeholder = new View(getContext());
                        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        placeholder.setLayoutParams(placeholderParams);
                        rowLayout.addView(placeholder);
                    }

                    gridContainer.addView(rowLayout);
                }
            }
        }

        container.addView(framesCard);
    }

    /**
     * Builds one room-frame cell. It forces weighted layout params on the item, then shows the
     * frame as a looping SVGA animation or as a still image using the shared four-image fallback
     * cycle.
     */
    private View createRoomFrameItem(LayoutInflater inflater, ViewGroup parent, SvipTierModel tier, int index) {
        View item = inflater.inflate(R.layout.item_svip_room_frame_grid_item, parent, false);

        ImageView frameImg = item.findViewById(R.id.frameImgId);
        SVGAImageView frameSvgaImg = item.findViewById(R.id.frameSvgaImgId);

        // Both branches end with width 0, wrap-content height and weight 1, so the cell's width
        // comes only from the row's weight sum.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        } else {
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 1f;
        }
        item.setLayoutParams(params);

        String rawImage = tier.getRoomFrameGiftImage();
        int fallbackDrawable = getFrameFallbackDrawable(index);

        // The same case-insensitive .svga test as the exclusive frames; a null name is routed to
        // the still-image branch.
        boolean isSvga = rawImage != null && rawImage.toLowerCase().endsWith(".svga");

        // The SVGA path hides the ImageView and starts a looping animation from the uploads URL.
        // The fallback drawable is not used on this path.
        if (isSvga) {
            frameImg.setVisibility(View.GONE);
            frameSvgaImg.setVisibility(View.VISIBLE);

            String fullUrl = ApiClient.UPLOADS_URL + rawImage;
            com.calbetro.zagolive.utils.SVGAManager.getInstance(item.getContext()).playAnimation(
                    fullUrl,
                    frameSvgaImg,
                    null,
                    true, // loop
                    false,
                    null
            );
        } else {
            frameImg.setVisibility(View.VISIBLE);
            frameSvgaImg.setVisibility(View.GONE);

            // A blank non-SVGA name shows the sample frame for this position without a network
            // request.
            if (rawImage == null || rawImage.trim().isEmpty()) {
                frameImg.setImageResource(fallbackDrawable);
            } else {
                String fullUrl = ApiClient.UPLOADS_URL + rawImage;
                Glide.with(this)
                        .load(fullUrl)
                        .placeholder(fallbackDrawable)
                        .error(fallbackDrawable)
                        .into(frameImg);
            }
        }

        return item;
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen; getResources()
     * needs the fragment to be attached to a context.
     */
    private int dp(int dp) {
        // applyDimension multiplies by the display density and the int cast drops the fraction:
        // 15dp at density 2.75 gives 41.25, stored as 41 pixels.
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
