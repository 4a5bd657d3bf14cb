/*
 * SuperContainer page scripts (the view page of /Files and /SingleFile).
 * Needs jQuery 1.x; reads the SC object the page defines (resourceId, hasFile, uploadAllowed,
 * contextPath, strings).
 */

/**
 * Shows #licenseError when the license level (#l1: 2 Enterprise, 1 Standard, 0 other) is 0 and the
 * page is in an ordinary browser (#l2: 0 browser, 1 Mac/iOS FileMaker web viewer, -1 Windows: unknown).
 */
function l() {
    var l1 = document.getElementById('l1');
    var l2 = document.getElementById('l2');
    var licenseError = document.getElementById('licenseError');
    if (!l1 || !l2 || !licenseError) {
        return;
    }
    var level = parseInt(l1.innerHTML, 10);
    var viewer = parseInt(l2.innerHTML, 10);
    if (level === 0 && viewer === 0) {
        licenseError.style.display = 'block';
    }
}

/** The height of the window's visible area in pixels (0 when unknown). */
function actualWindowHeight() {
    if (typeof window.innerHeight === 'number' && window.innerHeight > 0) {
        return window.innerHeight;
    }
    if (document.documentElement && document.documentElement.clientHeight) {
        return document.documentElement.clientHeight;
    }
    if (document.body && document.body.clientHeight) {
        return document.body.clientHeight;
    }
    return 0;
}

/** Shows the "File is uploading..." notice. */
function sc_wait() {
    var wait = document.getElementById('wait');
    if (wait) {
        wait.style.display = 'block';
    }
}

function sc_string(key, fallback) {
    if (window.SC && SC.strings && SC.strings[key]) {
        return SC.strings[key];
    }
    return fallback;
}

/** The page's own URL without its #fragment: where the upload form posts ("#"). */
function sc_pageUrl() {
    var url = window.location.href;
    var hash = url.indexOf('#');
    return hash >= 0 ? url.substring(0, hash) : url;
}

/**
 * Uploads a dropped file exactly as the upload form does: a multipart POST to this page's URL with
 * the form's hidden inputs and the file in the field "upload"; then shows the page the server
 * redirects to (the same page with didUpload=1).
 */
function sc_uploadDroppedFile(file) {
    if (!window.FormData || !window.XMLHttpRequest) {
        return;
    }
    var data = new FormData();
    var form = document.getElementById('upload_form');
    if (form) {
        var inputs = form.getElementsByTagName('input');
        for (var i = 0; i < inputs.length; i++) {
            if (inputs[i].type === 'hidden' && inputs[i].name) {
                data.append(inputs[i].name, inputs[i].value);
            }
        }
    }
    data.append('upload', file, file.name);
    sc_wait();
    var xhr = new XMLHttpRequest();
    xhr.open('POST', sc_pageUrl(), true);
    xhr.onreadystatechange = function () {
        if (xhr.readyState !== 4) {
            return;
        }
        if (xhr.status >= 200 && xhr.status < 400) {
            if (xhr.responseURL) {
                window.location.href = xhr.responseURL;
            } else {
                window.location.reload();
            }
        } else {
            var wait = document.getElementById('wait');
            if (wait) {
                wait.style.display = 'none';
            }
            var message = xhr.getResponseHeader('X-ErrorMessage');
            alert(message ? message : sc_string('uploadFailed', 'The file could not be uploaded.'));
        }
    };
    xhr.send(data);
}

/** Drop a file anywhere on the page to upload it (when the page offers uploading). */
(function () {
    if (!window.FormData || !document.addEventListener) {
        return;
    }
    function hasFiles(evt) {
        var types = evt.dataTransfer && evt.dataTransfer.types;
        if (!types) {
            return false;
        }
        for (var i = 0; i < types.length; i++) {
            if (types[i] === 'Files') {
                return true;
            }
        }
        return false;
    }
    document.addEventListener('dragover', function (evt) {
        if (hasFiles(evt)) {
            evt.preventDefault();
            evt.dataTransfer.dropEffect = 'copy';
        }
    }, false);
    document.addEventListener('drop', function (evt) {
        if (!hasFiles(evt)) {
            return;
        }
        evt.preventDefault();
        if (window.SC && SC.uploadAllowed === false) {
            alert(sc_string('uploadNotAllowed', 'Uploading is not allowed here.'));
            return;
        }
        var files = evt.dataTransfer.files;
        if (!files || files.length === 0) {
            return;
        }
        if (files.length > 1) {
            alert(sc_string('oneFileOnly', 'Drop one file at a time.'));
            return;
        }
        sc_uploadDroppedFile(files[0]);
    }, false);
})();
