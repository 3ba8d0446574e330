/*
 * Stand-in for the page side of a WebView with a profile (see ShadowProfileWebView): one such
 * process per WebView, one JSON request a line on stdin, one JSON answer a line on stdout.
 *   {url, html}  shows the page in a jsdom window; the page's own scripts don't run.
 *   {script}     runs the script there: {value} is its result as JSON, as a WebView hands it back;
 *                {nav: {method, url, type, body}} (body Base64) is the request that the script made
 *                the next page by sending a form (submit(), requestSubmit(), a submit button) or by
 *                setting location.
 * Elements have innerText in its plainest form, without CSS: block elements begin and end a line,
 * <br> breaks one, runs of white space in the text are one space.
 */
const readline = require('node:readline');
const { JSDOM, VirtualConsole } = require('jsdom');
const idl = require('jsdom/lib/jsdom/living/generated/utils.js');
const forms = require('jsdom/lib/jsdom/living/nodes/HTMLFormElement-impl.js').implementation.prototype;
const locations = require('jsdom/lib/jsdom/living/window/Location-impl.js').implementation.prototype;
const { serializeURL } = require(require.resolve('whatwg-url', { paths: [require.resolve('jsdom')] }));

let win = show('about:blank', '');
let nav = null;

function show(url, html) {
  const w = new JSDOM(html, { url, runScripts: 'outside-only', virtualConsole: new VirtualConsole() }).window;
  Object.defineProperty(w.HTMLElement.prototype, 'innerText', { get() { return innerText(this); }, configurable: true });
  return w;
}

const BLOCK = /^(ADDRESS|ARTICLE|ASIDE|BLOCKQUOTE|BODY|CAPTION|DD|DETAILS|DIV|DL|DT|FIELDSET|FIGCAPTION|FIGURE|FOOTER|FORM|H[1-6]|HEADER|HR|LI|MAIN|NAV|OL|P|PRE|SECTION|SUMMARY|TABLE|TR|UL)$/;

// Block edges are '\n' (several in a row are one line break), <br> is '\r' until the end.
function innerText(el) {
  let out = '';
  (function walk(node) {
    for (const c of node.childNodes) {
      if (c.nodeType === 3) out += c.data.replace(/[ \t\n\r\f]+/g, ' ');
      else if (c.nodeType !== 1 || /^(SCRIPT|STYLE|NOSCRIPT|TEMPLATE)$/.test(c.tagName)) continue;
      else if (c.tagName === 'BR') out += '\r';
      else if (BLOCK.test(c.tagName)) { out += '\n'; walk(c); out += '\n'; }
      else walk(c);
    }
  })(el);
  return out.replace(/ +/g, ' ').replace(/ *([\n\r]) */g, '$1').replace(/\n+/g, '\n')
    .replace(/^[ \n]+|[ \n]+$/g, '').replace(/\r/g, '\n');
}

// The first navigation that a script starts is the one that the WebView loads.
function go(request) {
  if (!nav) nav = request;
}

function send(form, submitter) {
  const f = idl.wrapperForImpl(form);
  const fields = [];
  for (const [k, v] of new win.FormData(f, submitter ? idl.wrapperForImpl(submitter) : null)) {
    if (typeof v === 'string') fields.push([k, v]);
  }
  if (f.method !== 'post') {
    const url = new URL(f.action);
    url.search = new URLSearchParams(fields).toString();
    return go({ method: 'GET', url: url.href });
  }
  const body = f.enctype === 'multipart/form-data' ? new FormData() : new URLSearchParams();
  for (const [k, v] of fields) body.append(k, v);
  const req = new Request(f.action, { method: 'POST', body });
  go(req.arrayBuffer().then(b => ({
    method: 'POST', url: f.action, type: req.headers.get('content-type'), body: Buffer.from(b).toString('base64')
  })));
}

forms.submit = function () {
  send(this, null);
};

forms.requestSubmit = function (submitter = null) {
  if (!this.hasAttributeNS(null, 'novalidate') && !this.reportValidity()) return;
  const event = new win.SubmitEvent('submit', {
    bubbles: true, cancelable: true, submitter: submitter ? idl.wrapperForImpl(submitter) : null
  });
  if (idl.wrapperForImpl(this).dispatchEvent(event)) send(this, submitter);
};

const hashChange = locations._locationObjectNavigate;
locations._locationObjectNavigate = function (url, flags) {
  const to = serializeURL(url);
  if (to.split('#')[0] === win.location.href.split('#')[0]) return hashChange.call(this, url, flags);
  go({ method: 'GET', url: to });
};

async function answer(line) {
  const q = JSON.parse(line);
  const out = {};
  if (q.html !== undefined) {
    win.close();
    win = show(q.url, q.html);
  } else {
    nav = null;
    try {
      out.value = JSON.stringify(win.eval(q.script)) ?? 'null';
    } catch (e) {
      out.value = 'null';
    }
    if (nav) out.nav = await nav;
  }
  process.stdout.write(JSON.stringify(out) + '\n');
}

// One request after the other, in the order they came.
let queue = Promise.resolve();
readline.createInterface({ input: process.stdin }).on('line', line => {
  queue = queue.then(() => answer(line));
});
