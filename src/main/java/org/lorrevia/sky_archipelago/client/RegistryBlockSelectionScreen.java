/*
 * Lets the player pick one block from the built-in block registry. The caller supplies a filter
 * and a callback. The screen lists every registered block that passes the filter and whose ID
 * contains the typed text, sorted by ID, three per row and eight rows per page. Clicking a result
 * hands that block to the callback and returns to the parent screen. refreshResults rebuilds the
 * match list and the result buttons on each search edit and page change, and it sets the page
 * buttons' state, so init must create those buttons before it first calls it.
 */
package org.lorrevia.sky_archipelago.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

final class RegistryBlockSelectionScreen extends Screen {
    private static final int COLUMNS = 3;
    private static final int ROWS_PER_PAGE = 8;
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parent;
    private final Predicate<Block> filter;
    private final Consumer<Block> onSelected;
    /**
     * Holds the buttons for the current page's results, so the next refresh can remove them from
     * the screen before it adds the new page's buttons.
     */
    private final List<Button> resultButtons = new ArrayList<>();

    private EditBox searchBox;
    private Button previousPageButton;
    private Button nextPageButton;
    /**
     * Starts empty so that render can compute a page count even before the first refresh.
     */
    private List<Block> matches = List.of();
    /**
     * Zero-based page index; refreshResults clamps it into range after every change.
     */
    private int page;

    RegistryBlockSelectionScreen(
            Screen parent,
            Component title,
            Predicate<Block> filter,
            Consumer<Block> onSelected
    ) {
        super(title);
        this.parent = parent;
        this.filter = filter;
        this.onSelected = onSelected;
    }

    @Override
    protected void init() {
        // Content is at most 720 pixels wide with at least 20 pixels of margin on each side, e.g.
        // a 500-wide screen gives 460 wide starting at x 20.
        int contentWidth = Math.min(720, this.width - 40);
        int left = (this.width - contentWidth) / 2;

        this.searchBox = this.addRenderableWidget(new EditBox(
                this.font,
                left,
                40,
                contentWidth,
                BUTTON_HEIGHT,
                Component.literal("Search registered blocks")
        ));
        this.searchBox.setSuggestion("Search by block ID");
        // Any edit to the query jumps back to the first page, since the old page number may be
        // past the end of the new, shorter result list. The suggestion shows only while it is empty.
        this.searchBox.setResponder(query -> {
            this.searchBox.setSuggestion(query.isEmpty() ? "Search by block ID" : "");
            this.page = 0;
            this.refreshResults();
        });

        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(this.width / 2 - 75, this.height - 32, 150, BUTTON_HEIGHT)
                .build());
        this.previousPageButton = this.addRenderableWidget(
                Button.builder(Component.literal("Previous"), button -> {
                    // refreshResults clamps the page and updates which page buttons are active, so
                    // these handlers only step the index.
                    this.page--;
                    this.refreshResults();
                }).bounds(left, this.height - 58, 100, BUTTON_HEIGHT).build()
        );
        this.nextPageButton = this.addRenderableWidget(
                Button.builder(Component.literal("Next"), button -> {
                    this.page++;
                    this.refreshResults();
                }).bounds(left + contentWidth - 100, this.height - 58, 100, BUTTON_HEIGHT).build()
        );
        // Must run after both page buttons exist, because refreshResults sets their active flags.
        this.refreshResults();
        this.setInitialFocus(this.searchBox);
    }

    private void refreshResults() {
        // Removes the previous page's buttons first, so result buttons do not pile up across
        // refreshes.
        for (Button button : this.resultButtons) {
            this.removeWidget(button);
        }
        this.resultButtons.clear();

        // The query is trimmed and lower-cased, and the null check covers a refresh that runs
        // before the search box exists.
        String query = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        // Rescans the whole registry on every refresh, applying the caller's filter before the
        // text match and sorting by the full namespace:path string for a stable order.
        this.matches = BuiltInRegistries.BLOCK.stream()
                .filter(this.filter)
                .filter(block -> matchesQuery(BuiltInRegistries.BLOCK.getKey(block), query))
                .sorted(Comparator.comparing(block -> BuiltInRegistries.BLOCK.getKey(block).toString()))
                .toList();

        int pageSize = ROWS_PER_PAGE * COLUMNS;
        // Ceiling division with a floor of one page: 25 matches at 24 per page gives (25 + 23) /
        // 24 = 2 pages, and 0 matches still gives one empty page, so the clamp below always has a
        // valid range.
        int pageCount = Math.max(1, (this.matches.size() + pageSize - 1) / pageSize);
        this.page = Math.clamp(this.page, 0, pageCount - 1);
        this.previousPageButton.active = this.page > 0;
        // Next is enabled only when another page follows, e.g. on page 0 of 2 but not on page 1 of
        // 2.
        this.nextPageButton.active = this.page + 1 < pageCount;

        int contentWidth = Math.min(720, this.width - 40);
        int left = (this.width - contentWidth) / 2;
        int gap = 6;
        // Three equal columns separated by 6-pixel gaps, so a 460-wide content area gives buttons
        // (460 - 12) / 3 = 149 wide.
        int buttonWidth = (contentWidth - gap * (COLUMNS - 1)) / COLUMNS;
        int first = this.page * pageSize;
        int last = Math.min(this.matches.size(), first + pageSize);

        for (int index = first; index < last; index++) {
            Block block = this.matches.get(index);
            // Results fill each row left to right: local index 4 lands in column 1, row 1, at x
            // left + 155 and y 70 + 24 = 94.
            int localIndex = index - first;
            int x = left + (localIndex % COLUMNS) * (buttonWidth + gap);
            int y = 70 + (localIndex / COLUMNS) * 24;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            Button button = Button.builder(
                    Component.literal(id.toString()),
                    ignored -> this.select(block)
            ).bounds(x, y, buttonWidth, BUTTON_HEIGHT).build();
            this.addRenderableWidget(button);
            this.resultButtons.add(button);
        }
    }

    private static boolean matchesQuery(ResourceLocation id, String query) {
        // An empty query matches every ID; otherwise this is a case-insensitive substring test on
        // the full namespace:path form.
        return query.isEmpty() || id.toString().toLowerCase(Locale.ROOT).contains(query);
    }

    private void select(Block block) {
        // The callback runs before the parent screen is restored.
        this.onSelected.accept(block);
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void onClose() {
        // Returns to the parent without invoking the selection callback; the Cancel button also
        // leaves this way.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 16, 0xFFFFFF);
        // Same ceiling-division page count as refreshResults, recomputed from the current match
        // list on each frame.
        int pageCount = Math.max(1, (this.matches.size() + ROWS_PER_PAGE * COLUMNS - 1)
                / (ROWS_PER_PAGE * COLUMNS));
        graphics.drawCenteredString(
                this.font,
                Component.literal(this.matches.size() + " matches - page " + (this.page + 1) + "/" + pageCount),
                this.width / 2,
                this.height - 53,
                0xA8A8A8
        );
    }
}
