// Helpers shared by the pages: CSRF header from the _csrf/_csrf_header meta tags, posts to the controller paths.
function vtCsrf() {
  var t = document.querySelector('meta[name="_csrf"]'), h = document.querySelector('meta[name="_csrf_header"]');
  var o = {'X-Requested-With': 'XMLHttpRequest'};
  if (t && h) { o[h.content] = t.content; }
  return o;
}
function vtFetch(url, opts) {
  opts = opts || {};
  opts.headers = Object.assign(vtCsrf(), opts.headers || {});
  opts.credentials = 'same-origin';
  return fetch(url, opts);
}
function vtShow(id, text) { var e = document.getElementById(id || 'out'); if (e) { e.textContent = text; } }
// Posts a form (multipart) to its action and shows the answer as text.
function vtSubmit(form, outId) {
  vtFetch(form.action, {method: 'POST', body: new FormData(form)})
    .then(function (r) { return r.text(); }).then(function (t) { vtShow(outId, t); });
  return false;
}
// Posts url-encoded parameters and returns the response promise.
function vtPost(url, params) {
  return vtFetch(url, {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'},
    body: new URLSearchParams(params || {}).toString()});
}
function vtPostJson(url, data) {
  return vtFetch(url, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(data)});
}
// Loads an HTML fragment (POST) into the element with the given id.
function vtLoad(url, params, targetId) {
  return vtPost(url, params).then(function (r) { return r.text(); })
    .then(function (t) { document.getElementById(targetId).innerHTML = t; });
}
function vtGet(url, outId) {
  vtFetch(url).then(function (r) { return r.text(); }).then(function (t) { vtShow(outId, t); });
  return false;
}
// Called by the highlighted paragraph markup (HtmlParagraphHighlighter): shows the hints of a chunk.
function miniHoverDiv(event, id, hints, classes, headings) {
  var d = document.getElementById(id);
  if (!d) { return; }
  var s = '';
  for (var i = 0; i < hints.length; i++) { s += (headings[i] || '') + ': ' + hints[i] + '\n'; }
  d.textContent = s;
  d.style.display = 'block';
}
function miniHoverDivHide(event, id) { var d = document.getElementById(id); if (d) { d.style.display = 'none'; } }
function hoverSiblingsOfActiveClassName(el, classes, out) {
  classes.forEach(function (c) {
    document.querySelectorAll('.' + c).forEach(function (e) { e.style.textDecoration = out ? '' : 'underline'; });
  });
}
// Polls /scanprogress until the scan leaves the queue, then calls done (default: open its results page).
function vtWaitForScan(scanId, done) {
  vtFetch('/scanprogress?scanId=' + scanId).then(function (r) { return r.json(); }).then(function (p) {
    if (p.status === 'Queued') { setTimeout(function () { vtWaitForScan(scanId, done); }, 3000); }
    else if (done) { done(p); }
    else { window.location = '/scans/' + scanId; }
  });
}
