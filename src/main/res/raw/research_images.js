/* Bings Bildertreffer: jeder Treffer a.iusc traegt im Attribut m JSON mit murl, purl, turl und t. */
(function (pid) {
  var d = document, out = { state: 'ok', results: [], pageTitle: d.title || '' };
  if (d.querySelector('#b_captcha, .g-recaptcha')) {
    out.state = 'blocked';
    out.reason = 'CAPTCHA bei der Bildersuche';
    return JSON.stringify(out);
  }
  Array.prototype.forEach.call(d.querySelectorAll('a.iusc[m]'), function (a) {
    try {
      var m = JSON.parse(a.getAttribute('m'));
      out.results.push({ img: m.murl || '', url: m.purl || '', thumb: m.turl || '', title: m.t || '' });
    } catch (e) { }
  });
  return JSON.stringify(out);
})
