// Die DOM-Skripte aus res/raw so, wie ResearchThreadPlugin sie ausfuehrt:
// fuehrender Kommentar weg, dann script + "(" + JSON-Argument + ")".
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

function script(name) {
  const js = fs.readFileSync(path.join(__dirname, '../../main/res/raw', name + '.js'), 'utf8').trim();
  return js.startsWith('/*') ? js.slice(js.indexOf('*/') + 2).trim() : js;
}

function page(url, body, setup) {
  const dom = new JSDOM('<!DOCTYPE html><html><head><title>Seite</title></head><body>' + body + '</body></html>',
    { url, runScripts: 'outside-only' });
  if (setup) setup(dom.window);
  return dom.window;
}

function run(win, name, arg) {
  const out = win.eval(script(name) + '(' + (arg === undefined ? '' : JSON.stringify(arg)) + ')');
  return JSON.parse(out);
}

test('research_submit fills q and submits its form', () => {
  let sent = 0;
  const win = page('https://www.google.com/', '<form action="/search"><textarea name="q"></textarea></form>',
    w => w.document.querySelector('form').addEventListener('submit', e => { sent++; e.preventDefault(); }));
  assert.deepStrictEqual(run(win, 'research_submit', 'Wetter Köln'), { ok: true });
  assert.strictEqual(win.document.querySelector('textarea').value, 'Wetter Köln');
  assert.strictEqual(sent, 1);
});

test('research_submit reports consent, captcha and a missing field', () => {
  assert.deepStrictEqual(run(page('https://consent.google.com/ml', '<form action="https://consent.google.com/save"></form>'),
    'research_submit', 'x'), { blocked: 'consent' });
  assert.deepStrictEqual(run(page('https://www.google.com/sorry/index', '<form id="captcha-form"></form>'),
    'research_submit', 'x'), { blocked: 'captcha' });
  assert.strictEqual(run(page('https://www.bing.com/', '<div>Startseite</div>'), 'research_submit', 'x').ok, undefined);
});

test('research_extract reads Google results and the correction', () => {
  const win = page('https://www.google.com/search?q=koln',
    '<a id="fprsl" href="/search?q=k%C3%B6ln">köln</a><div id="search"><div class="MjjYud">'
    + '<a href="https://www.koeln.de/"><h3>Köln – Stadtportal</h3></a><div class="VwiC3b">Alles über  Köln</div></div>'
    + '<div class="MjjYud"><a href="https://de.wikipedia.org/wiki/K%C3%B6ln"><h3>Köln – Wikipedia</h3></a></div></div>');
  const r = run(win, 'research_extract', 'google');
  assert.strictEqual(r.state, 'ok');
  assert.strictEqual(r.corrected, 'köln');
  assert.deepStrictEqual(r.results[0], { title: 'Köln – Stadtportal', url: 'https://www.koeln.de/', snippet: 'Alles über Köln' });
  assert.strictEqual(r.results.length, 2);
  assert.strictEqual(r.noResults, false);
});

test('research_extract tells no results and a captcha apart', () => {
  const none = run(page('https://www.google.com/search?q=xqzv',
    '<div id="topstuff">Es wurden keine mit deiner Suchanfrage übereinstimmenden Dokumente gefunden.</div><div id="search"></div>'),
    'research_extract', 'google');
  assert.strictEqual(none.noResults, true);
  assert.strictEqual(none.results.length, 0);
  const blocked = run(page('https://www.google.com/sorry/index?continue=x', '<form id="captcha-form"></form>'),
    'research_extract', 'google');
  assert.strictEqual(blocked.state, 'blocked');
  assert.ok(blocked.reason);
  const bingNone = run(page('https://www.bing.com/search?q=xqzv', '<ol id="b_results"><li class="b_no">Keine Ergebnisse</li></ol>'),
    'research_extract', 'bing');
  assert.strictEqual(bingNone.noResults, true);
});

test('research_extract reads Bing results behind /ck/a and the overview', () => {
  const target = Buffer.from('https://www.koeln.de/wetter').toString('base64url');
  const koeln = Buffer.from('https://de.wikipedia.org/wiki/Köln').toString('base64url');
  const long = 'Das Wetter in Köln bleibt heute trocken, am Nachmittag ziehen von Westen Wolken auf.';
  const win = page('https://www.bing.com/search?q=wetter+koeln',
    '<div class="b_genserp"><p class="b_gs_text">' + long + '</p><a href="https://www.wetter.de/koeln">wetter.de</a></div>'
    + '<ol id="b_results"><li class="b_algo"><h2><a href="https://www.bing.com/ck/a?!&&p=1&u=a1' + target + '&ntb=1">Wetter Köln</a></h2>'
    + '<div class="b_caption"><p>Vorhersage für Köln</p></div></li>'
    + '<li class="b_algo"><h2><a href="https://www.bing.com/ck/a?!&&p=2&u=a1' + koeln + '&ntb=1">Köln</a></h2></li></ol>');
  const r = run(win, 'research_extract', 'bing');
  assert.deepStrictEqual(r.results, [{ title: 'Wetter Köln', url: 'https://www.koeln.de/wetter', snippet: 'Vorhersage für Köln' },
    { title: 'Köln', url: 'https://de.wikipedia.org/wiki/Köln', snippet: '' }]);
  assert.strictEqual(r.overview.text, long);
  assert.deepStrictEqual(r.overview.src, [{ title: 'wetter.de', url: 'https://www.wetter.de/koeln' }]);
  assert.strictEqual(r.ovPending, false);
  const pending = run(page('https://www.bing.com/search?q=x', '<div class="b_genserp" aria-busy="true"><p>…</p></div>'
    + '<ol id="b_results"></ol>'), 'research_extract', 'bing');
  assert.strictEqual(pending.ovPending, true);
});

const IUSC = '<a class="iusc" m=\'{"murl":"https://img.example/a.jpg","purl":"https://example.org/a","turl":"https://tse.example/a","t":"Dom"}\'></a>'
  + '<a class="iusc" m="kaputt"></a>';

test('research_images reads Bing image hits', () => {
  const r = run(page('https://www.bing.com/images/search?q=dom', IUSC), 'research_images', 'bing');
  assert.strictEqual(r.state, 'ok');
  assert.deepStrictEqual(r.results, [{ img: 'https://img.example/a.jpg', url: 'https://example.org/a', thumb: 'https://tse.example/a', title: 'Dom' }]);
  assert.strictEqual(run(page('https://www.bing.com/images/search?q=dom', '<div id="b_captcha"></div>'), 'research_images', 'bing').state, 'blocked');
});

function withImage(w) {
  w.__tsdeImg = Buffer.from([0xff, 0xd8, 0xff, 0xd9]).toString('base64');
  w.__tsdeMime = 'image/jpeg';
}

test('research_upload sets the file through the UI, asks for a retry, or sends the form', () => {
  // Die WebView hat DataTransfer; jsdom nicht.
  const ui = page('https://www.bing.com/images?FORM=HDRSC2', '<input type="file" accept="image/*">', w => {
    withImage(w);
    w.DataTransfer = function () { const files = []; this.files = files; this.items = { add: f => files.push(f) }; };
    Object.defineProperty(w.HTMLInputElement.prototype, 'files', { set(v) { this._set = v; }, get() { return this._set; }, configurable: true });
  });
  let changed = 0;
  ui.document.querySelector('input').addEventListener('change', () => changed++);
  const r = run(ui, 'research_upload', 'ui');
  assert.strictEqual(r.ok, true);
  assert.strictEqual(changed, 1);
  assert.strictEqual(ui.document.querySelector('input').files[0].type, 'image/jpeg');
  assert.strictEqual(ui.document.querySelector('input').files[0].size, 4);

  let clicked = 0;
  const noField = page('https://www.bing.com/images?FORM=HDRSC2', '<div id="sbi_b"></div>', withImage);
  noField.document.querySelector('#sbi_b').addEventListener('click', () => clicked++);
  assert.strictEqual(run(noField, 'research_upload', 'ui').retry, true);
  assert.strictEqual(clicked, 1);

  const form = page('https://www.bing.com/images?FORM=HDRSC2', '', withImage);
  let submitted = null;
  form.HTMLFormElement.prototype.submit = function () { submitted = this; };
  assert.strictEqual(run(form, 'research_upload', 'form').ok, true);
  assert.match(submitted.action, /sbiupload/);
  assert.strictEqual(submitted.querySelector('input[name=imageBin]').value, form.__tsdeImg);

  assert.strictEqual(run(page('https://www.bing.com/images', '<div id="b_captcha"></div>', withImage), 'research_upload', 'ui').blocked, 'captcha');
});

test('research_reverse reads similar images, pages and the description', () => {
  const r = run(page('https://www.bing.com/images/search?view=detailv2&iss=sbiupload',
    '<div data-tag="bestrep">Kölner Dom</div>' + IUSC
    + '<ul data-tag="pages"><li><a href="https://example.org/dom"><h3>Der Dom</h3></a><p>Gotische Kathedrale</p></li></ul>'), 'research_reverse');
  assert.strictEqual(r.desc, 'Kölner Dom');
  assert.strictEqual(r.sim.length, 1);
  assert.deepStrictEqual(r.pages, [{ title: 'Der Dom', url: 'https://example.org/dom', snippet: 'Gotische Kathedrale' }]);
});
