/*
 * Reloads the page when the resource's file changes: asks <context>/Poll/<resourceId> for the
 * file's modification time and compares it with the one the page was made with.
 */

var sc_pollContextPath = (function () {
    // this script is loaded from <context>/poll.js
    var scripts = document.getElementsByTagName('script');
    var src = scripts.length > 0 ? scripts[scripts.length - 1].src : '';
    var match = /^(?:[a-z]+:\/\/[^\/]*)?(.*)\/poll\.js(?:[?#].*)?$/i.exec(src || '');
    if (match) {
        return match[1];
    }
    return (window.SC && SC.contextPath) ? SC.contextPath : '/SuperContainer';
})();

/** The base delay between polls in milliseconds, before the server's load factor is applied. */
var SC_POLL_INTERVAL = 2000;

function sc_pollUrl(resourceId) {
    var segments = String(resourceId).split('/');
    var encoded = [];
    for (var i = 0; i < segments.length; i++) {
        if (segments[i].length > 0) {
            encoded.push(encodeURIComponent(segments[i]));
        }
    }
    return sc_pollContextPath + '/Poll/' + encoded.join('/');
}

/**
 * Schedules a poll after a delay scaled by loadFactor; reloads the page when the answer differs
 * from lastModified, else schedules the next poll.
 */
function schedulePoll(resourceId, lastModified, loadFactor) {
    var factor = parseFloat(loadFactor);
    if (isNaN(factor) || factor < 1) {
        factor = 1;
    }
    setTimeout(function () {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', sc_pollUrl(resourceId) + '?t=' + new Date().getTime(), true);
        xhr.onreadystatechange = function () {
            if (xhr.readyState !== 4) {
                return;
            }
            if (xhr.status === 200 && String(xhr.responseText).replace(/^\s+|\s+$/g, '') !== String(lastModified)) {
                window.location.reload();
            } else {
                schedulePoll(resourceId, lastModified, loadFactor);
            }
        };
        xhr.send(null);
    }, SC_POLL_INTERVAL * factor);
}
