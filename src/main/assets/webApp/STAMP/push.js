/* The stored push alert, shown by each page: on load, on a push, and each time the page comes back to the front. */
function getPushMessages() {
    var title = Android.sytadexGetData('alertTitle'), link = Android.sytadexGetData('customLink');
    if (!title) return;
    var push = document.getElementById('push');
    push.textContent = title + ' ' + Android.sytadexGetData('alertBody') + ' ';
    if (link) {
        var a = document.createElement('a');
        a.href = '#';
        a.textContent = link;
        a.onclick = function () { Android.sytadexOpenLinkExternally(link); return false; };
        push.appendChild(a);
    }
}
function onResetPage() { getPushMessages(); }
