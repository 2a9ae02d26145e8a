/*
 * Bridge between the edition's CSS customization and a story page (loaded when the edition has a style sheet);
 * FlexibleUiHandler.applyDetailsCssBridge calls these once the page is loaded.
 */

/* The story's padding; the second of two web views (the header above the story) keeps no bottom padding. */
function setBodyPadding(top, right, bottom, left, twoViews, isSecond) {
    document.body.style.padding = top + ' ' + right + ' ' + (twoViews && isSecond ? '0px' : bottom) + ' ' + left;
}

/* The look of the page's links; an empty value keeps the page's own. */
function setATagStyle(textDecoration, color, backgroundColor) {
    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        if (textDecoration) {
            links[i].style.textDecoration = textDecoration;
        }
        if (color) {
            links[i].style.color = color;
        }
        if (backgroundColor) {
            links[i].style.backgroundColor = backgroundColor;
        }
    }
}
