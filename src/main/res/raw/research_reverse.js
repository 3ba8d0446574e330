/* Ergebnis der visuellen Suche: aehnliche Bilder (a.iusc mit m), Seiten mit dem Bild, Beschreibung. */
(function () {
  var d = document, out = { state: 'ok', sim: [], pages: [], desc: '', pageTitle: d.title || '' };
  function txt(e) { return e ? String(e.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
  if (d.querySelector('#b_captcha, .g-recaptcha')) {
    out.state = 'blocked';
    out.reason = 'CAPTCHA bei der visuellen Suche';
    return JSON.stringify(out);
  }
  Array.prototype.forEach.call(d.querySelectorAll('a.iusc[m]'), function (a) {
    try {
      var m = JSON.parse(a.getAttribute('m'));
      out.sim.push({ img: m.murl || '', url: m.purl || '', thumb: m.turl || '', title: m.t || '' });
    } catch (e) { }
  });
  Array.prototype.forEach.call(d.querySelectorAll('[data-tag="pages"] li, .pages li'), function (li) {
    var a = li.querySelector('a[href^="http"]');
    if (a) out.pages.push({ title: txt(li.querySelector('.title, h3') || a), url: a.href, snippet: txt(li.querySelector('.snippet, p')) });
  });
  out.desc = txt(d.querySelector('[data-tag="bestrep"], .vsi_title'));
  return JSON.stringify(out);
})
